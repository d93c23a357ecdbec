package tr.com.zenvarel.cardplease.data.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.AuthSessionResponse
import tr.com.zenvarel.cardplease.data.model.ConfigResponse
import tr.com.zenvarel.cardplease.data.model.EmailAuthStartRequest
import tr.com.zenvarel.cardplease.data.model.EmailAuthStartResponse
import tr.com.zenvarel.cardplease.data.model.OAuthSignInRequest

class CardPleaseApi(
    private val baseUrl: String,
    private val store: SessionStore,
) {
    companion object {
        /**
         * Held in the companion, so all instances share one lock.
         */
        private val refreshMutex = Mutex()
    }

    private val json = Json {
        // Fields the server adds later are ignored instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
        // Null fields such as displayName or locale are left out of request bodies, and absent
        // fields decode as null.
        explicitNulls = false
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Trailing slashes are trimmed so joined paths never double the slash: "api/" + "/v1/config"
     * becomes "api/v1/config".
     */
    private val cleanBase = baseUrl.trimEnd('/')

    suspend fun fetchConfig(): ConfigResponse = withContext(Dispatchers.IO) {
        val (cached, etag) = store.getCachedConfig()
        val reqBuilder = Request.Builder()
            .url("$cleanBase/v1/config")
            .get()
        if (!etag.isNullOrBlank()) {
            reqBuilder.header("If-None-Match", etag)
        }
        val response = client.newCall(reqBuilder.build()).execute()
        response.use {
            // A 304 is returned as the cached config only when a cache exists. Without one it
            // falls through, and since 304 is not 2xx it ends in parseApiError.
            if (it.code == 304 && cached != null) return@withContext cached
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // A failed request still yields the cached config when one exists.
                if (cached != null) return@withContext cached
                throw parseApiError(it.code, body)
            }
            val config = json.decodeFromString<ConfigResponse>(body)
            // Stores the new ETag, which may be null, together with the config.
            store.saveCachedConfig(config, it.header("ETag"))
            return@withContext config
        }
    }

    suspend fun signInWithGoogle(idToken: String, displayName: String?, locale: String?): AuthSessionResponse {
        val payload = json.encodeToString(
            OAuthSignInRequest(idToken = idToken, displayName = displayName, locale = locale)
        ).toRequestBody(jsonMediaType)
        // Sign-in has no session yet, so no auth is attached.
        val raw = executeRaw(
            method = "POST",
            path = "/v1/auth/google",
            body = payload,
            authRequired = false,
        )
        return json.decodeFromString(raw)
    }

    suspend fun startEmailAuth(email: String, locale: String?): EmailAuthStartResponse {
        val payload = json.encodeToString(
            EmailAuthStartRequest(email = email, locale = locale)
        ).toRequestBody(jsonMediaType)
        val raw = executeRaw(
            method = "POST",
            path = "/v1/auth/email/start",
            body = payload,
            authRequired = false,
        )
        return json.decodeFromString(raw)
    }

}
