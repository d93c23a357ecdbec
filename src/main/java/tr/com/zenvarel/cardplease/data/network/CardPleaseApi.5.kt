package tr.com.zenvarel.cardplease.data.network

import java.util.Locale
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.CreateShareSessionRequest
import tr.com.zenvarel.cardplease.data.model.NearbyBroadcastListResponse
import tr.com.zenvarel.cardplease.data.model.ShareSessionDto
import tr.com.zenvarel.cardplease.data.model.ShareSessionStatsResponse

class CardPleaseApi {
    /**
     * Fields in responses that the models don't declare are skipped instead of failing decoding,
     * so added server fields don't break these calls.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    companion object {}

    suspend fun createSession(req: CreateShareSessionRequest): ShareSessionDto {
        val body = json.encodeToString(CreateShareSessionRequest.serializer(), req)
        val raw = executeRaw("POST", "/v1/sessions", body.toRequestBody(jsonMediaType), requiresAuth = true)
        // Decoding throws if the body is not valid JSON or lacks a required field of the target
        // type.
        return json.decodeFromString(ShareSessionDto.serializer(), raw)
    }

    suspend fun getSession(sessionId: String): ShareSessionDto {
        val raw = executeRaw("GET", "/v1/sessions/$sessionId", null, requiresAuth = true)
        return json.decodeFromString(ShareSessionDto.serializer(), raw)
    }

    suspend fun endSession(sessionId: String): ShareSessionDto {
        // The end call is a POST without payload
        val raw = executeRaw("POST", "/v1/sessions/$sessionId/end", "".toRequestBody(null), requiresAuth = true)
        return json.decodeFromString(ShareSessionDto.serializer(), raw)
    }

    suspend fun getSessionStats(sessionId: String): ShareSessionStatsResponse {
        val raw = executeRaw("GET", "/v1/sessions/$sessionId/stats", null, requiresAuth = true)
        return json.decodeFromString(ShareSessionStatsResponse.serializer(), raw)
    }

    suspend fun listNearbyBroadcasts(lat: Double, lon: Double): NearbyBroadcastListResponse {
        // Coordinates are sent with a fixed dot decimal separator
        val latParam = String.format(Locale.US, "%.6f", lat)
        val lonParam = String.format(Locale.US, "%.6f", lon)
        val raw = executeRaw("GET", "/v1/nearby?lat=$latParam&lon=$lonParam", null, requiresAuth = true)
        return json.decodeFromString(NearbyBroadcastListResponse.serializer(), raw)
    }

}
