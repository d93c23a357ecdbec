package tr.com.zenvarel.cardplease.data.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.ApproveRequestBody
import tr.com.zenvarel.cardplease.data.model.ApproveRequestResponse
import tr.com.zenvarel.cardplease.data.model.CreateExchangeRequestBody
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestDto
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestListResponse

/**
 * Every call here passes requireAuth = true, and each response string is decoded straight into its
 * DTO, so a body that doesn't fit the serializer throws rather than returning.
 */
class CardPleaseApi(
    private val baseUrl: String,
    private val accessTokenProvider: () -> String?,
    private val refreshAccessToken: suspend () -> RefreshTokenResponse?,
    private val json: Json,
    private val jsonMediaType: MediaType
) {
    companion object

    suspend fun listRequests(box: String, status: String): ExchangeRequestListResponse {
        val raw = executeRaw(
            method = "GET",
            path = "/v1/requests?box=$box&status=$status",
            body = null,
            requireAuth = true
        )
        return json.decodeFromString(ExchangeRequestListResponse.serializer(), raw)
    }

    suspend fun createExchangeRequest(code: String, channel: String): ExchangeRequestDto {
        val raw = executeRaw(
            method = "POST",
            path = "/v1/requests",
            body = json.encodeToString(CreateExchangeRequestBody.serializer(), CreateExchangeRequestBody(code = code, channel = channel)).toRequestBody(jsonMediaType),
            requireAuth = true
        )
        return json.decodeFromString(ExchangeRequestDto.serializer(), raw)
    }

    /**
     * Posts to the same endpoint as createExchangeRequest but names a session instead of a code;
     * channel is "location" when not given.
     */
    suspend fun createSessionExchangeRequest(sessionId: String, channel: String = "location"): ExchangeRequestDto {
        val raw = executeRaw(
            method = "POST",
            path = "/v1/requests",
            body = json.encodeToString(
                CreateExchangeRequestBody.serializer(),
                CreateExchangeRequestBody(channel = channel, sessionId = sessionId)
            ).toRequestBody(jsonMediaType),
            requireAuth = true
        )
        return json.decodeFromString(ExchangeRequestDto.serializer(), raw)
    }

    suspend fun acceptOffer(offerId: String): ExchangeRequestDto {
        // OkHttp rejects a POST with no body, so an empty body with no media type is sent; nothing
        // is serialized for this call.
        val raw = executeRaw(
            method = "POST",
            path = "/v1/offers/$offerId/accept",
            body = "".toRequestBody(null),
            requireAuth = true
        )
        return json.decodeFromString(ExchangeRequestDto.serializer(), raw)
    }

    /**
     * cardId stays null when not given and goes into ApproveRequestBody as is.
     */
    suspend fun approveRequest(requestId: String, mode: String, cardId: String? = null): ApproveRequestResponse {
        val raw = executeRaw(
            method = "POST",
            path = "/v1/requests/$requestId/approve",
            body = json.encodeToString(ApproveRequestBody.serializer(), ApproveRequestBody(mode = mode, cardId = cardId)).toRequestBody(jsonMediaType),
            requireAuth = true
        )
        return json.decodeFromString(ApproveRequestResponse.serializer(), raw)
    }

}
