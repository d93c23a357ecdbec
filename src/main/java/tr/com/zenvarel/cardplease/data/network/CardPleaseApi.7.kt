package tr.com.zenvarel.cardplease.data.network

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.BulkApproveRequestBody
import tr.com.zenvarel.cardplease.data.model.BulkApproveResponse
import tr.com.zenvarel.cardplease.data.model.ContactDetailResponse
import tr.com.zenvarel.cardplease.data.model.ContactListResponse
import tr.com.zenvarel.cardplease.data.model.CreateBlockRequest
import tr.com.zenvarel.cardplease.data.model.CreateReportRequest
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestDto

/**
 * HTTP client for the CardPlease backend.
 */
class CardPleaseApi(
    private val json: Json,
    private val jsonMediaType: MediaType,
) {

    companion object

    // ---- Requests ----

    suspend fun declineRequest(requestId: String): ExchangeRequestDto {
        // The decline call carries an empty body without a media type.
        val response = executeRaw("POST", "/v1/requests/$requestId/decline", "".toRequestBody(null), true)
        return json.decodeFromString(ExchangeRequestDto.serializer(), response)
    }

    /**
     * All ids go in one JSON body together with mode, which defaults to "send".
     */
    suspend fun bulkApproveRequests(requestIds: List<String>, mode: String = "send"): BulkApproveResponse {
        val response = executeRaw(
            "POST",
            "/v1/requests/bulk-approve",
            json.encodeToString(BulkApproveRequestBody.serializer(), BulkApproveRequestBody(requestIds, mode)).toRequestBody(jsonMediaType),
            true,
        )
        return json.decodeFromString(BulkApproveResponse.serializer(), response)
    }

    // ---- Blocks / reports ----

    suspend fun blockUser(blockedUserId: String) {
        // The response text is not parsed, so this returns nothing to the caller.
        executeRaw("POST", "/v1/blocks", json.encodeToString(CreateBlockRequest.serializer(), CreateBlockRequest(blockedUserId)).toRequestBody(jsonMediaType), true)
    }

    /**
     * When details is omitted, it is sent as an empty string rather than left out.
     */
    suspend fun reportUser(targetUserId: String, reason: String, details: String = "") {
        executeRaw("POST", "/v1/reports", json.encodeToString(CreateReportRequest.serializer(), CreateReportRequest(targetUserId, reason, details)).toRequestBody(jsonMediaType), true)
    }

    // ---- Contacts ----

    suspend fun listContacts(event: String? = null): ContactListResponse {
        // A null or blank event leaves out the query string and lists all contacts. Other values
        // are form-encoded as UTF-8, so "Tech Fest" becomes "?event=Tech+Fest".
        val suffix = if (event.isNullOrBlank()) "" else "?event=${URLEncoder.encode(event, "UTF-8")}"
        // GET requests pass no body.
        val response = executeRaw("GET", "/v1/contacts$suffix", null, true)
        return json.decodeFromString(ContactListResponse.serializer(), response)
    }

    suspend fun getContact(grantId: String): ContactDetailResponse {
        val response = executeRaw("GET", "/v1/contacts/$grantId", null, true)
        return json.decodeFromString(ContactDetailResponse.serializer(), response)
    }

}
