package tr.com.zenvarel.cardplease.data.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.ContactDetailResponse
import tr.com.zenvarel.cardplease.data.model.RevokeGrantResponse
import tr.com.zenvarel.cardplease.data.model.UpdateContactRequest

/**
 * Client for the contact and grant endpoints. Every reply is decoded with the injected json, so a
 * body that doesn't match the expected response type throws instead of returning.
 */
class CardPleaseApi(
    private val json: Json,
) {

    /**
     * Parsed once and reused for every JSON request body.
     */
    private val jsonMediaType: MediaType = "application/json".toMediaType()

    /** PATCHes only the phone-synced flag of the contact. */
    suspend fun updateContactPhoneSynced(grantId: String, phoneSynced: Boolean): ContactDetailResponse {
        val body = json.encodeToString(
            UpdateContactRequest.serializer(), UpdateContactRequest(phoneSynced = phoneSynced)
        ).toRequestBody(jsonMediaType)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("PATCH", "/v1/contacts/$grantId", body, true)
        )
    }

    /** PATCHes the contact's notes and reminder; [clearReminder] asks the server to remove the reminder. */
    suspend fun updateContactMeta(
        grantId: String,
        notes: String? = null,
        reminderAt: String? = null,
        clearReminder: Boolean? = null,
    ): ContactDetailResponse {
        // Both PATCH methods use the same path. Whether the null fields appear in the body depends
        // on how json is configured, which decides what the server sees as left unchanged.
        val body = json.encodeToString(
            UpdateContactRequest.serializer(), UpdateContactRequest(
                notes = notes, reminderAt = reminderAt, clearReminder = clearReminder
            )
        ).toRequestBody(jsonMediaType)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("PATCH", "/v1/contacts/$grantId", body, true)
        )
    }

    /** Accepts a pending update of the contact. */
    suspend fun acceptContactUpdate(grantId: String): ContactDetailResponse {
        // OkHttp requires a body for POST, so an empty one is sent with no Content-Type.
        val body = "".toRequestBody(null)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("POST", "/v1/contacts/$grantId/updates/accept", body, true)
        )
    }

    /** Declines a pending update of the contact. */
    suspend fun declineContactUpdate(grantId: String): ContactDetailResponse {
        val body = "".toRequestBody(null)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("POST", "/v1/contacts/$grantId/updates/decline", body, true)
        )
    }

    /** Revokes the grant. */
    suspend fun revokeGrant(grantId: String): RevokeGrantResponse {
        val body = "".toRequestBody(null)
        return json.decodeFromString(
            RevokeGrantResponse.serializer(),
            executeRaw("POST", "/v1/grants/$grantId/revoke", body, true)
        )
    }

    companion object

}
