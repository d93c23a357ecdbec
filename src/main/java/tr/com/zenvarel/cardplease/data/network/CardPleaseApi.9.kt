package tr.com.zenvarel.cardplease.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.local.SessionStore

class CardPleaseApi(
    private val store: SessionStore,
    private val baseUrl: String
) {
    private val json = Json {
        // Extra server fields are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val jsonMediaType: MediaType = "application/json".toMediaType()

    private val client: OkHttpClient = OkHttpClient.Builder().build()

    /**
     * Trimmed so that a path starting with "/" does not produce a double slash.
     */
    private val cleanBase = baseUrl.removeSuffix("/")

    // ── Internal network helpers ──────────────────────────

    private suspend inline fun <reified Req, reified Resp> executeUnauth(
        method: String,
        path: String,
        body: Req?
    ): Resp {
        val requestBody: RequestBody? = when {
            // A Unit body means "no payload" and is never serialized.
            body != null && body !is Unit -> json.encodeToString(body)
                .toRequestBody(jsonMediaType)
            // OkHttp rejects POST and PATCH with a null body, so an empty one is sent. The null
            // media type means no Content-Type header is added.
            method == "POST" || method == "PATCH" -> "".toRequestBody(null)
            else -> null
        }
        val raw = executeRaw(method, path, requestBody, authenticated = false)
        return json.decodeFromString(raw)
    }

    private suspend inline fun <reified Resp> executeAuth(
        method: String,
        path: String,
        emptyJsonBody: Boolean = false
    ): Resp {
        // Empty and untyped, so POST or PATCH calls without a payload still get the non-null body
        // OkHttp requires.
        val body: RequestBody? = if (emptyJsonBody) "".toRequestBody(null) else null
        val raw = executeRaw(method, path, body, authenticated = true)
        return json.decodeFromString(raw)
    }

    private suspend inline fun <reified Req, reified Resp> executeAuth(
        method: String,
        path: String,
        body: Req
    ): Resp {
        val requestBody = json.encodeToString(body).toRequestBody(jsonMediaType)
        val raw = executeRaw(method, path, requestBody, authenticated = true)
        return json.decodeFromString(raw)
    }

    private suspend inline fun <reified Req> executeNoContent(
        method: String,
        path: String,
        body: Req?,
        authenticated: Boolean
    ) {
        val requestBody = body?.let { json.encodeToString(it).toRequestBody(jsonMediaType) }
        executeRaw(method, path, requestBody, authenticated)
    }

    /**
     * Executes a single HTTP request. On a 401 response for an authenticated call,
     * attempts one token-refresh cycle and then retries once. The [retried] flag
     * prevents infinite recursion.
     */
    private suspend fun executeRaw(
        method: String,
        path: String,
        body: RequestBody?,
        authenticated: Boolean,
        retried: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        val session = store.getSession()
        val requestBuilder = Request.Builder()
            .url("$cleanBase$path")
            .method(method, body)

        if (authenticated && session.accessToken.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${session.accessToken}")
        }

        // The body is read before the status check so error responses can be parsed. The use block
        // closes the response on every path, including the retry.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()

            // Refresh at most once per call, and only with a stored refresh token. If the refresh
            // fails, control falls through and the 401 is thrown as an error.
            if (response.code == 401 && authenticated && !retried && session.refreshToken.isNotBlank()) {
                val refreshed = tryRefreshToken(session.accessToken, session.refreshToken)
                if (refreshed) {
                    // Retry exactly once with the refreshed token.
                    return@withContext executeRaw(method, path, body, authenticated = true, retried = true)
                }
            }

            if (!response.isSuccessful) {
                throw parseApiError(response.code, rawBody)
            }
            rawBody
        }
    }
}
