/*
 * Runs an in-process HTTP server on the loopback address and points real CardPleaseApi clients at
 * it, so the client's error and session rules can be tested one by one. The server's single
 * handler answers by request path. The refresh path counts its calls and accepts only the refresh
 * token r1. /v1/me accepts only the bearer token "new". /v1/cards and /v1/sessions always fail.
 * Any other path is served as an ETag-versioned config. Every client shares one SessionStore, so a
 * token written by one refresh is seen by all of them. The server starts before each test and
 * stops after it. JUnit 4 builds a fresh test instance per method, so the counter and server are
 * new for each test.
 */
package tr.com.zenvarel.cardplease.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.zenvarel.cardplease.TestBackend
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.network.ApiException
import tr.com.zenvarel.cardplease.data.network.CardPleaseApi

/** The API client's rules, against a local server that answers each case. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * AtomicInteger because the handler runs on pool threads while the test thread reads the
     * count.
     */
    private val refreshes = AtomicInteger()
    /**
     * Volatile because the handler thread writes the header value and the test thread asserts on
     * it afterwards.
     */
    @Volatile private var ifNoneMatch: String? = null
    private val me = """{"id":"u1","display_name":"Ada","locale":"en","plan_id":"free","created_at":"2025-01-01T00:00:00Z"}"""
    /**
     * Port 0 lets the OS pick a free port; api() reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool lets the four concurrent calls of the first test be handled in parallel
        // while one refresh is still sleeping.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val (status, text) = when (ex.requestURI.path) {
                "/v1/auth/refresh" -> {
                    refreshes.incrementAndGet()
                    // The 200 ms pause keeps the first refresh open long enough for the other
                    // concurrent calls to hit their 401 too. Only if they wait on one shared lock
                    // does the count stay at 1.
                    Thread.sleep(200)
                    // Only the quoted token "r1" succeeds. Afterwards the store holds r2, so any
                    // second refresh would get 401. "revoked" in the second test gets 401 at once.
                    if ("\"r1\"" in body) 200 to """{"access_token":"new","refresh_token":"r2"}""" else 401 to ""
                }
                "/v1/me" -> if (ex.requestHeaders.getFirst("Authorization") == "Bearer new") 200 to me else 401 to ""
                "/v1/cards" -> 409 to """{"error":{"code":"card_limit","message":"Too many cards"}}"""
                "/v1/sessions" -> 503 to "<html>down</html>"
                else -> {
                    ifNoneMatch = ex.requestHeaders.getFirst("If-None-Match")
                    ex.responseHeaders.set("ETag", "\"v1\"")
                    // 304 is sent only when the client echoes the exact quoted ETag "v1";
                    // otherwise the full settings body is sent with status 200.
                    if (ifNoneMatch == "\"v1\"") 304 to "" else 200 to """{"settings":{"x":7}}"""
                }
            }
            val bytes = text.toByteArray()
            // A length of -1 tells HttpServer there is no body, as with the empty 401 and 304
            // answers.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
    }
    private val store = SessionStore(TestBackend.app)
    private fun api() = CardPleaseApi("http://127.0.0.1:${server.address.port}/", store)

    @Before fun start() = server.start()
    @After fun stop() = server.stop(0)

    @Test
    fun unauthorizedCallsRefreshOnceUnderTheSharedLockAndRetry() = runBlocking {
        store.clearSession()
        store.saveTokens("stale", "r1")
        val clients = listOf(api(), api())
        val users = (0 until 4).map { i -> async(Dispatchers.IO) { clients[i % 2].getMe() } }.awaitAll()
        assertEquals(List(4) { "Ada" }, users.map { it.displayName })
        assertEquals(1, refreshes.get())
        assertEquals("new" to "r2", store.getSession().let { it.accessToken to it.refreshToken })
    }

    @Test
    fun rejectedRefreshClearsTheSession() = runBlocking {
        store.clearSession()
        store.saveTokens("stale", "revoked")
        try {
            api().getMe()
            fail("expected ApiException")
        } catch (e: ApiException) {
            assertEquals(401, e.statusCode)
        }
        assertEquals(1, refreshes.get())
        assertFalse(store.getSession().isSignedIn)
        assertEquals("", store.getSession().refreshToken)
    }

    @Test
    fun errorBodiesBecomeApiExceptions() = runBlocking {
        store.saveTokens("new", "r2")
        val envelope = runCatching { api().listCards() }.exceptionOrNull() as ApiException
        assertEquals(Triple(409, "card_limit", "Too many cards"), Triple(envelope.statusCode, envelope.code, envelope.message))
        val bare = runCatching { api().listSessions() }.exceptionOrNull() as ApiException
        assertEquals(Triple(503, "http_503", "HTTP 503"), Triple(bare.statusCode, bare.code, bare.message))
    }

    @Test
    fun configIsCachedWithItsEtagAndKeptWithTheLanguageAcrossSignOut() = runBlocking {
        store.saveTokens("new", "r2")
        val first = api().fetchConfig()
        store.setLanguageOverride("tr")
        store.clearSession()
        val second = api().fetchConfig()
        assertEquals("\"v1\"", ifNoneMatch)
        assertEquals(7, second.intSetting("x", 0))
        assertEquals(first, second)
        assertEquals("tr", store.getSession().languageOverride)
    }
}
