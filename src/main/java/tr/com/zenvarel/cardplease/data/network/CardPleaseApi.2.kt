package tr.com.zenvarel.cardplease.data.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.model.AuthSessionResponse
import tr.com.zenvarel.cardplease.data.model.DeviceResponse
import tr.com.zenvarel.cardplease.data.model.EmailAuthVerifyRequest
import tr.com.zenvarel.cardplease.data.model.RefreshTokenRequest
import tr.com.zenvarel.cardplease.data.model.RegisterDeviceRequest
import tr.com.zenvarel.cardplease.data.model.UpdateMeRequest
import tr.com.zenvarel.cardplease.data.model.UserProfile

/**
 * Each call encodes its request with json, sends it through executeRaw and decodes the returned
 * string, so a reply that does not match the model throws from kotlinx.serialization.
 */
class CardPleaseApi {
    companion object

    private val json: Json
    private val jsonMediaType: MediaType

    // ---- Auth ----

    suspend fun verifyEmailAuth(email: String, code: String, displayName: String, locale: String): AuthSessionResponse {
        val body = json.encodeToString(EmailAuthVerifyRequest.serializer(), EmailAuthVerifyRequest(email, code, displayName, locale)).toRequestBody(jsonMediaType)
        // Sent without auth, since this request is the one that yields the session.
        val resp = executeRaw("POST", "/v1/auth/email/verify", body, requiresAuth = false)
        return json.decodeFromString(AuthSessionResponse.serializer(), resp)
    }

    // Logout is best effort: any failure is swallowed.
    suspend fun logout(refreshToken: String) =
        runCatching {
            // Encoding sits inside runCatching too, so a serialization error is dropped like a
            // network one; callers always get Unit.
            val body = json.encodeToString(RefreshTokenRequest.serializer(), RefreshTokenRequest(refreshToken)).toRequestBody(jsonMediaType)
            executeRaw("POST", "/v1/auth/logout", body, requiresAuth = false)
        }.let { }

    // ---- Me ----

    suspend fun getMe(): UserProfile {
        val resp = executeRaw("GET", "/v1/me", null, requiresAuth = true)
        return json.decodeFromString(UserProfile.serializer(), resp)
    }

    suspend fun updateMe(req: UpdateMeRequest): UserProfile {
        val body = json.encodeToString(UpdateMeRequest.serializer(), req).toRequestBody(jsonMediaType)
        // The reply is decoded as a full UserProfile rather than echoing req.
        val resp = executeRaw("PATCH", "/v1/me", body, requiresAuth = true)
        return json.decodeFromString(UserProfile.serializer(), resp)
    }

    suspend fun registerDevice(platform: String, fcmToken: String): DeviceResponse {
        val body = json.encodeToString(RegisterDeviceRequest.serializer(), RegisterDeviceRequest(platform, fcmToken)).toRequestBody(jsonMediaType)
        val resp = executeRaw("POST", "/v1/me/devices", body, requiresAuth = true)
        return json.decodeFromString(DeviceResponse.serializer(), resp)
    }
}
