package tr.com.zenvarel.cardplease.data.network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.ApiErrorEnvelope
import tr.com.zenvarel.cardplease.data.model.AuthTokenResponse
import tr.com.zenvarel.cardplease.data.model.RefreshTokenRequest

// Client for the CardPlease HTTP API. Token refreshes run under a lock shared by all instances,
// and error bodies are turned into an ApiException.
class CardPleaseApi(
    baseUrl: String,
    private val store: SessionStore,
    client: OkHttpClient? = null,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = client ?: OkHttpClient.Builder().build()
    /**
     * Trailing slashes are dropped so joined paths get one slash, e.g. "api/" becomes "api".
     */
    private val cleanBase = baseUrl.trim().trimEnd('/')


    private suspend fun tryRefreshToken(failedAccessToken: String, refreshToken: String): Boolean =
        refreshMutex.withLock {
            val latest = store.getSession()
            // A stored access token that differs from the failed one means another caller already
            // refreshed while this one waited, so no network call is made.
            if (latest.accessToken.isNotBlank() && latest.accessToken != failedAccessToken) {
                return true
            }
            // Prefers the stored refresh token over the caller's copy.
            val refreshTokenToUse = latest.refreshToken.ifBlank { refreshToken }
            if (refreshTokenToUse.isBlank()) return false

            // Network or decode failures yield false but leave the session intact. An empty body
            // fails to decode.
            runCatching {
                val payload = RefreshTokenRequest(refreshTokenToUse).toJson()
                val request = Request.Builder()
                    .url("$cleanBase/v1/auth/refresh")
                    .post(payload.toRequestBody(jsonMediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A rejected refresh clears the session, so later callers find no refresh
                        // token and return false.
                        store.clearSession()
                        return false
                    }
                    val text = response.body?.string().orEmpty()
                    val refreshed = text.fromJson<AuthTokenResponse>()
                    store.saveTokens(refreshed.accessToken, refreshed.refreshToken)
                    return true
                }
            }.getOrDefault(false)
        }

    private fun parseApiError(statusCode: Int, rawBody: String): ApiException {
        val decoded = runCatching { rawBody.fromJson<ApiErrorEnvelope>() }.getOrNull()
        return if (decoded != null) {
            ApiException(statusCode, decoded.error.code, decoded.error.message)
        } else {
            // A body that is not an error envelope gives, e.g., "http_503" with "HTTP 503".
            ApiException(statusCode, "http_$statusCode", "HTTP $statusCode")
        }
    }

    private inline fun <reified T> T.toJson(): String = json.encodeToString(this)
    private inline fun <reified T> String.fromJson(): T = json.decodeFromString(this)

    companion object {
        // Lives in the companion so refreshes from every instance are serialized, not just those
        // from one client.
        private val refreshMutex = Mutex()
    }
}
