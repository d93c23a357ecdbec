package tr.com.zenvarel.cardplease

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.stubs.BackendStub
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

/** Test wiring: the backend stand-in on the port of BuildConfig.API_BASE_URL, users on it, the main looper and screen waits. */
object TestBackend {
    val stub: BackendStub by lazy { BackendStub(URI(BuildConfig.API_BASE_URL).port).start() }
    private val http = OkHttpClient()
    private val seq = AtomicInteger()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits until a node shows exactly [text]. */
    fun ComposeTestRule.waitFor(text: String) =
        waitUntil(20_000) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitGone(text: String) =
        waitUntil(20_000) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    /** Grants approximate location only, with [lat]/[lon] as the last known location of the network provider. */
    fun approximateLocation(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            setLastKnownLocation(
                LocationManager.NETWORK_PROVIDER,
                Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
            )
        }
    }

    fun uniqueEmail(prefix: String = "user") = "$prefix${seq.incrementAndGet()}.${System.nanoTime()}@example.test"

    /** A signed-in user of the stand-in, driven over plain HTTP (the other party of a test). */
    class Peer(val email: String = uniqueEmail("peer"), name: String = "Peer Person") {
        val token: String
        val refreshToken: String
        val userId: String

        init {
            call("POST", "/v1/auth/email/start", """{"email":"$email"}""", auth = false)
            val code = stub.lastEmailCode(email)!!
            val session = call("POST", "/v1/auth/email/verify", """{"email":"$email","code":"$code","display_name":"$name"}""", auth = false)
            token = session["access_token"]!!.jsonPrimitive.content
            refreshToken = session["refresh_token"]!!.jsonPrimitive.content
            userId = session["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        }

        /** Comes to hold [owner]'s card: sends [request] (a code or a share session) and [owner] approves it. */
        fun receiveCardOf(owner: Peer, request: String = """{"code":"${owner.createCard("Grace Hopper").s("share_code")}","channel":"qr"}""") =
            owner.call("POST", "/v1/requests/${call("POST", "/v1/requests", request).s("id")}/approve", """{"mode":"send"}""")

        fun createCard(fullName: String, company: String = "Acme") =
            call("POST", "/v1/cards", """{"label":"Work","language":"en","fields":{"full_name":"$fullName","company":"$company"}}""")

        fun call(method: String, path: String, body: String? = null, auth: Boolean = true): JsonObject {
            stub
            val request = Request.Builder().url(BuildConfig.API_BASE_URL + path)
                .method(method, body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else "".toRequestBody(null))
            if (auth) request.header("Authorization", "Bearer $token")
            http.newCall(request.build()).execute().use { response ->
                val text = response.body!!.string()
                check(response.isSuccessful) { "$method $path -> ${response.code} $text" }
                return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            }
        }
    }

    /** One value of a JSON object as text, by its key path, e.g. s("fields", "photo_url"). */
    fun JsonObject.s(vararg path: String): String =
        path.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[path.last()]!!.jsonPrimitive.content

    /** Stores a fresh signed-in session for [email] the way onSignedIn does, before the VM starts. */
    fun storeSession(email: String = uniqueEmail(), name: String = "Test User"): Peer {
        val user = Peer(email, name)
        runBlocking { SessionStore(app).apply { clearSession(); saveTokens(user.token, user.refreshToken) } }
        return user
    }

    /** Runs the main looper until [done] holds for the VM's state. */
    fun AppViewModel.await(timeoutMs: Long = 20_000, done: (AppUiState) -> Boolean): AppUiState {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val current = state.value
            if (done(current)) return current
            check(System.currentTimeMillis() < end) { "timed out in state $current" }
            Thread.sleep(20)
        }
    }
}
