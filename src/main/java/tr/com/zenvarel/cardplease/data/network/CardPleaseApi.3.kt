package tr.com.zenvarel.cardplease.data.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.ActivateCompanyCardRequest
import tr.com.zenvarel.cardplease.data.model.ActivateCompanyCardResponse
import tr.com.zenvarel.cardplease.data.model.CardDto
import tr.com.zenvarel.cardplease.data.model.CardListResponse
import tr.com.zenvarel.cardplease.data.model.CreateCardRequest
import tr.com.zenvarel.cardplease.data.model.UpdateCardRequest

// This file is an excerpt of CardPleaseApi. It holds the request functions for
// deleting the account and for listing, creating, activating, updating, deleting
// and rotating the share code of cards. The shared request helper is declared elsewhere:
//   suspend fun executeRaw(method: String, path: String, body: RequestBody?, authenticated: Boolean, retry: Boolean = false): String
class CardPleaseApi(
    baseUrl: String,
    private val tokenStore: TokenStore,
) {
    private val json: Json = CardPleaseJson.json
    private val jsonMediaType: MediaType = "application/json".toMediaType()
    private val baseUrl: String = "${baseUrl.trimEnd('/')}/"

    suspend fun deleteMe() {
        // Any response body is discarded; only failures raised by executeRaw reach the caller.
        executeRaw("DELETE", "/v1/me", null, authenticated = true)
    }

    suspend fun listCards(): CardListResponse {
        val raw = executeRaw("GET", "/v1/cards", null, authenticated = true)
        // decodeFromString throws if the response JSON does not match CardListResponse, so callers
        // see a serialization error, not a partial list.
        return json.decodeFromString(CardListResponse.serializer(), raw)
    }

    suspend fun createCard(req: CreateCardRequest): CardDto {
        val body = json.encodeToString(CreateCardRequest.serializer(), req).toRequestBody(jsonMediaType)
        val raw = executeRaw("POST", "/v1/cards", body, authenticated = true)
        return json.decodeFromString(CardDto.serializer(), raw)
    }

    suspend fun activateCompanyCard(code: String): ActivateCompanyCardResponse {
        // The code travels in the JSON body, not in the path.
        val req = ActivateCompanyCardRequest(code = code)
        val body = json.encodeToString(ActivateCompanyCardRequest.serializer(), req).toRequestBody(jsonMediaType)
        val raw = executeRaw("POST", "/v1/cards/company/activate", body, authenticated = true)
        return json.decodeFromString(ActivateCompanyCardResponse.serializer(), raw)
    }

    suspend fun updateCard(cardId: String, req: UpdateCardRequest): CardDto {
        val body = json.encodeToString(UpdateCardRequest.serializer(), req).toRequestBody(jsonMediaType)
        val raw = executeRaw("PATCH", "/v1/cards/$cardId", body, authenticated = true)
        return json.decodeFromString(CardDto.serializer(), raw)
    }

    suspend fun deleteCard(cardId: String) {
        executeRaw("DELETE", "/v1/cards/$cardId", null, authenticated = true)
    }

    suspend fun rotateShareCode(cardId: String): CardDto {
        // Empty body without a content type
        val body = "".toRequestBody(null)
        val raw = executeRaw("POST", "/v1/cards/$cardId/share-code/rotate", body, authenticated = true)
        return json.decodeFromString(CardDto.serializer(), raw)
    }

    companion object

}
