// BackendStub: a small in-memory stand-in of the CardPlease HTTP API (/v1/...) for the tests and the
// local start; not the real server. Everything lives in memory; it binds to 127.0.0.1 only, prints
// e-mail sign-in codes and e-mail offers to stdout (the console is the mail), and takes a Google id
// token itself as the account key. One company is known for activation: code ZENVAREL-2025 (an
// address of its domain zenvarel.com.tr is verified at once, others await the company's confirmation).
package tr.com.zenvarel.cardplease.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import kotlin.math.*

private class StubError(val status: Int, val code: String, msg: String) : Exception(msg)
private fun fail(status: Int, code: String, msg: String = code.replace('_', ' ')): Nothing = throw StubError(status, code, msg)
private fun bad(msg: String): Nothing = fail(400, "validation_error", msg)
private fun notFound(what: String): Nothing = fail(404, "not_found", "$what not found")
private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
private val emailRegex = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** Plain values to JSON; null map values are left out. */
private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("no JSON for $v")
}
private fun obj(vararg p: Pair<String, Any?>) = j(mapOf(*p)) as JsonObject
private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private val empty = JsonObject(emptyMap())

class BackendStub(val port: Int, val accessTokenLifetimeSec: Long = 3600) {
    private class User(val id: String, val provider: String, val key: String, val email: String?, var name: String, var locale: String) {
        val at = now()
        val plan = "free"
        var prefs: JsonObject? = null
    }
    private class Auth(val user: String, var access: String, var expires: Instant, var refresh: String)
    private class Version(val no: Int, val fields: JsonObject, val at: Instant = now())
    private class Company(val name: String, val domain: String, val code: String)
    private class Card(val id: String, val owner: String, var label: String, var language: String, var code: String, val company: Company? = null, val verified: Boolean = false) {
        val at = now()
        var updatedAt = at
        val versions = mutableListOf<Version>()
        var notified = 1
        var deleted = false
        val current get() = versions.last()
        val kind get() = if (company != null) "company" else "personal"
        fun version(no: Int) = versions.firstOrNull { it.no == no } ?: current
    }
    private class Grant(val id: String, val card: Card, val to: String) {
        val at = now()
        var accepted = card.current.no
        var declined = 0
        var revokedAt: Instant? = null
        var phoneSynced = false
        var notes = ""
        var reminder: String? = null
        var updatedAt = at
        val events = linkedSetOf<String>()
    }
    private class Req(val id: String, val kind: String, val from: String, val to: String, var cardId: String?, val channel: String, val reciprocal: Boolean, val session: Sess?, val at: Instant = now()) {
        var status = "pending"
        var mode: String? = null
        var decidedAt: Instant? = null
    }
    private class Sess(val id: String, val owner: String, val card: Card, val event: String?, val code: String, val channels: List<String>, val radius: Int?, val lat: Double?, val lon: Double?, val ends: Instant) {
        val starts = now()
        var endedAt: Instant? = null
        var views = 0
        fun status() = if (endedAt != null) "ended" else if (now() >= ends) "expired" else "active"
    }
    private class Offer(val id: String, val card: Card, val email: String) {
        val at = now()
        val expires: Instant = at.plus(7, ChronoUnit.DAYS)
        var accepted = false
    }

    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var counter = 0
    private var base = ""
    private val users = linkedMapOf<String, User>()
    private val auths = mutableListOf<Auth>()
    private val codes = mutableMapOf<String, Pair<String, Instant>>()
    private val devices = mutableMapOf<String, Pair<String, String>>()
    private val cards = linkedMapOf<String, Card>()
    private val grants = linkedMapOf<String, Grant>()
    private val reqs = linkedMapOf<String, Req>()
    private val sessions = linkedMapOf<String, Sess>()
    private val offers = mutableMapOf<String, Offer>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val blocks = mutableSetOf<Pair<String, String>>()
    private val reports = mutableListOf<Triple<String, String, String>>()
    private val companies = listOf(Company("Zenvarel", "zenvarel.com.tr", "ZENVAREL-2025"))
    private val codeTtlSec = 600
    private val durations = listOf(900, 1800, 3600, 7200, 14400)
    private val radii = listOf(50, 100, 200)
    private val modes = listOf("send", "send_and_request")
    private val maxRadius = 200
    private val plans = listOf(obj("id" to "free", "name" to "Free", "limits" to obj("location_broadcast" to true, "location_max_radius_m" to maxRadius)))
    private fun catalogItem(key: String, type: String, en: String, tr: String, order: Int, mapping: String? = null) =
        obj("key" to key, "type" to type, "labels" to obj("en" to en, "tr" to tr), "contact_mapping" to mapping, "sort_order" to order)
    private val config = obj(
        "settings" to obj("location.duration_options_sec" to durations, "location.radius_options_m" to radii),
        "field_catalog" to listOf(
            catalogItem("department", "text", "Department", "Departman", 1),
            catalogItem("birthday", "date", "Birthday", "Doğum günü", 2, "birthday"),
        ),
        "plans" to plans,
    ).toString()
    private val etag = MessageDigest.getInstance("SHA-256").digest(config.toByteArray()).take(8).joinToString("", "\"", "\"") { "%02x".format(it) }

    fun start(): BackendStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> synchronized(this@BackendStub) { handle(ex) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun lastEmailCode(email: String): String? = codes[email.trim().lowercase()]?.first

    private fun id(prefix: String) = "${prefix}_${++counter}"
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun shareCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (1..8).map { chars[random.nextInt(chars.length)] }.joinToString("")
            if (cards.values.none { it.code == c } && sessions.values.none { it.code == c } && c !in offers) return c
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
            route(ex)?.let { send(ex, 200, it.toString().toByteArray()) }
        } catch (e: Exception) {
            val err = e as? StubError ?: if (e is IllegalArgumentException) StubError(400, "validation_error", "malformed request: ${e.message}")
                else StubError(500, "internal_error", e.toString())
            send(ex, err.status, obj("error" to obj("code" to err.code, "message" to err.message)).toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement? {
        val m = ex.requestMethod
        val s = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { p -> p.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
        fun r(p: String): Boolean {
            val ps = p.substringAfter(' ').trim('/').split('/')
            return p.substringBefore(' ') == m && ps.size == s.size && ps.indices.all { ps[it] == "*" || ps[it] == s[it] }
        }
        val raw by lazy { ex.requestBody.readBytes() }
        val body by lazy { if (raw.isEmpty()) empty else Json.parseToJsonElement(raw.decodeToString()) as? JsonObject ?: bad("JSON object expected") }
        val me by lazy { auth(ex) }
        val a = s.getOrElse(2) { "" }
        return when {
            r("GET /v1/config") -> {
                ex.responseHeaders.set("ETag", etag)
                if (ex.requestHeaders.getFirst("If-None-Match") == etag) send(ex, 304, ByteArray(0)) else send(ex, 200, config.toByteArray())
                null
            }
            r("POST /v1/auth/email/start") -> {
                val email = body.str("email")?.trim()?.lowercase().orEmpty()
                if (!emailRegex.matches(email)) bad("invalid email")
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code to now().plusSeconds(codeTtlSec.toLong())
                println("[BackendStub] mail to $email: your CardPlease sign-in code is $code")
                obj("status" to "sent", "expires_in_sec" to codeTtlSec)
            }
            r("POST /v1/auth/email/verify") -> {
                val email = body.str("email")?.trim()?.lowercase().orEmpty()
                val sent = codes[email]
                if (sent == null || sent.first != body.str("code")?.trim() || now() >= sent.second) fail(400, "invalid_code")
                codes[email] = sent.first to Instant.EPOCH
                signIn("email", email, email, body)
            }
            r("POST /v1/auth/google") -> {
                val key = body.str("id_token")?.trim().orEmpty().ifEmpty { bad("id_token is required") }
                signIn("google", key, key.takeIf { emailRegex.matches(it) }?.lowercase(), body)
            }
            r("POST /v1/auth/refresh") -> {
                val t = auths.firstOrNull { it.refresh == body.str("refresh_token") } ?: fail(401, "invalid_refresh_token")
                t.access = token(); t.refresh = token(); t.expires = now().plusSeconds(accessTokenLifetimeSec)
                obj("access_token" to t.access, "refresh_token" to t.refresh)
            }
            r("POST /v1/auth/logout") -> { auths.removeIf { it.refresh == body.str("refresh_token") }; obj("status" to "ok") }
            r("GET /v1/me") -> userJson(me)
            r("PATCH /v1/me") -> {
                body.str("display_name")?.let { me.name = it.trim().ifEmpty { bad("display_name is blank") } }
                body.str("locale")?.let { me.locale = it.trim().ifEmpty { me.locale } }
                (body["notification_preferences"] as? JsonObject)?.let { me.prefs = JsonObject((me.prefs ?: empty) + it) }
                userJson(me)
            }
            r("DELETE /v1/me") -> { deleteUser(me); obj("status" to "deleted") }
            r("POST /v1/me/devices") -> {
                val fcm = body.str("fcm_token")?.trim().orEmpty().ifEmpty { bad("fcm_token is required") }
                devices[fcm] = me.id to (devices[fcm]?.second ?: id("dev"))
                obj("id" to devices.getValue(fcm).second, "platform" to (body.str("platform") ?: "android"), "last_seen_at" to now())
            }
            r("GET /v1/cards") -> obj("cards" to cardsOf(me.id).map(::cardJson))
            r("POST /v1/cards") -> {
                val fields = body["fields"] as? JsonObject ?: bad("fields is required")
                val c = Card(id("card"), me.id, body.str("label")?.trim().orEmpty(), body.str("language") ?: me.locale, shareCode())
                c.versions += Version(1, fields)
                cards[c.id] = c
                cardJson(c)
            }
            r("POST /v1/cards/company/activate") -> {
                val co = companies.firstOrNull { it.code == body.str("code")?.trim()?.uppercase() } ?: fail(404, "invalid_code")
                val c = cardsOf(me.id).firstOrNull { it.company == co }
                    ?: Card(id("card"), me.id, co.name, me.locale, shareCode(), co, me.email?.endsWith("@" + co.domain) == true).also {
                        it.versions += Version(1, obj("full_name" to me.name, "company" to co.name))
                        cards[it.id] = it
                    }
                obj("awaiting_confirmation" to !c.verified, "card" to cardJson(c))
            }
            r("PATCH /v1/cards/*") -> {
                val c = myCard(me, a)
                body.str("label")?.let { c.label = it.trim() }
                body.str("language")?.let { c.language = it }
                (body["fields"] as? JsonObject)?.let { sent ->
                    // A company card keeps the company's own value in its locked field.
                    val fields = JsonObject(sent + locked(c).mapNotNull { k -> c.current.fields[k]?.let { k to it } })
                    if (changedFields(c.current.fields, fields).isNotEmpty()) c.versions += Version(c.current.no + 1, fields)
                }
                c.updatedAt = now()
                if (body.bool("notify_holders") == true) notifyHolders(c)
                cardJson(c)
            }
            r("DELETE /v1/cards/*") -> {
                val c = myCard(me, a)
                c.deleted = true
                sessions.values.filter { it.card == c && it.endedAt == null }.forEach { it.endedAt = now() }
                obj("id" to c.id, "status" to "deleted")
            }
            r("POST /v1/cards/*/share-code/rotate") -> myCard(me, a).let { it.code = shareCode(); it.updatedAt = now(); cardJson(it) }
            r("POST /v1/cards/*/notify") -> notifyHolders(myCard(me, a))
            r("GET /v1/cards/*/grants") -> obj("grants" to activeGrants(myCard(me, a)).map {
                obj("grant_id" to it.id, "recipient_user_id" to it.to, "recipient_display_name" to users.getValue(it.to).name,
                    "accepted_version_no" to it.accepted, "phone_synced" to it.phoneSynced, "created_at" to it.at)
            })
            r("POST /v1/media/photos") -> {
                me
                if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("image/jpeg") != true) fail(415, "unsupported_media_type")
                if (raw.isEmpty()) bad("the photo is empty")
                val name = id("photo") + "_" + token().take(8) + ".jpg"
                photos[name] = raw
                obj("photo_url" to "$base/v1/media/photos/$name")
            }
            r("GET /v1/media/photos/*") -> { send(ex, 200, photos[s[3]] ?: notFound("photo"), "image/jpeg"); null }
            r("POST /v1/links/email") -> {
                val c = myCard(me, body.str("card_id"))
                val email = body.str("recipient_email")?.trim()?.lowercase().orEmpty()
                if (!emailRegex.matches(email)) bad("invalid recipient_email")
                val o = Offer(shareCode(), c, email).also { offers[it.id] = it }
                println("[BackendStub] mail to $email: ${me.name} shares a CardPlease card with you: $base/${o.id}")
                obj("id" to o.id, "card_id" to c.id, "recipient_email" to email, "expires_at" to o.expires, "created_at" to o.at)
            }
            r("GET /v1/links/*") -> linkPreview(a)
            r("GET /v1/requests") -> {
                val box = q["box"] ?: "incoming"
                val status = q["status"] ?: "pending"
                if (box != "incoming" && box != "outgoing") bad("invalid box")
                if (status !in listOf("pending", "approved", "declined", "all")) bad("invalid status")
                obj("requests" to reqs.values.filter { (if (box == "incoming") it.to else it.from) == me.id && (status == "all" || it.status == status) }
                    .reversed().map { reqJson(it, me) })
            }
            r("POST /v1/requests") -> createRequest(me, body)
            r("POST /v1/requests/bulk-approve") -> {
                val ids = (body["request_ids"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: bad("request_ids is required")
                val mode = body.str("mode") ?: "send"
                if (mode !in modes) bad("invalid mode")
                // Requests that cannot be approved (gone, already decided) are skipped.
                obj("approved" to ids.mapNotNull { reqs[it]?.let { rq -> runCatching { approve(me, rq, mode, null) }.getOrNull() } })
            }
            r("POST /v1/requests/*/approve") -> approve(me, reqs[a] ?: notFound("request"), body.str("mode") ?: bad("mode is required"), body.str("card_id"))
            r("POST /v1/requests/*/decline") -> {
                val rq = reqs[a]?.takeIf { it.to == me.id } ?: notFound("request")
                if (rq.status != "pending") fail(409, "invalid_state", "request is ${rq.status}")
                rq.status = "declined"; rq.decidedAt = now()
                reqJson(rq, me)
            }
            r("POST /v1/offers/*/accept") -> {
                val o = offers[a] ?: notFound("offer")
                if (o.card.deleted || now() >= o.expires) fail(410, "expired")
                if (o.accepted || o.card.owner == me.id) fail(409, "already_accepted")
                o.accepted = true
                // An offer goes from the card's owner to its recipient, who decides on it by accepting.
                val rq = Req(id("req"), "offer", o.card.owner, me.id, o.card.id, "email", false, null, o.at).also { reqs[it.id] = it }
                rq.status = "approved"; rq.decidedAt = now()
                grantTo(o.card, me.id, null)
                reqJson(rq, me)
            }
            r("POST /v1/blocks") -> {
                val other = users[body.str("blocked_user_id")] ?: notFound("user")
                if (other == me) bad("you cannot block yourself")
                blocks += me.id to other.id
                reqs.values.filter { it.status == "pending" && it.from == other.id && it.to == me.id }.forEach { it.status = "declined"; it.decidedAt = now() }
                obj("blocked_user_id" to other.id, "created_at" to now())
            }
            r("POST /v1/reports") -> {
                val target = users[body.str("target_user_id")] ?: notFound("user")
                val reason = body.str("reason")?.trim().orEmpty().ifEmpty { bad("reason is required") }
                reports += Triple(me.id, target.id, "$reason: ${body.str("details").orEmpty()}")
                obj("id" to "rep_${reports.size}", "status" to "received")
            }
            r("GET /v1/sessions") -> obj("sessions" to sessions.values.filter { it.owner == me.id && (q["active"] != "true" || it.status() == "active") }
                .reversed().map(::sessJson))
            r("POST /v1/sessions") -> createSession(me, body)
            r("GET /v1/sessions/*") -> sessJson(mySession(me, a))
            r("POST /v1/sessions/*/end") -> mySession(me, a).let { if (it.endedAt == null) it.endedAt = now(); sessJson(it) }
            r("GET /v1/sessions/*/stats") -> mySession(me, a).let { ss ->
                obj("session_id" to ss.id, "event_name" to ss.event, "status" to ss.status(), "stats" to stats(ss),
                    "approved_recipients" to reqs.values.filter { it.session == ss && !it.reciprocal && it.status == "approved" }.map {
                        JsonObject(selfDeclared(users.getValue(it.from)) + obj("user_id" to it.from, "approved_at" to it.decidedAt))
                    })
            }
            r("GET /v1/nearby") -> {
                val lat = q["lat"]?.toDoubleOrNull() ?: bad("lat is required")
                val lon = q["lon"]?.toDoubleOrNull() ?: bad("lon is required")
                fun dist(ss: Sess) = if (ss.lat == null || ss.lon == null) Double.MAX_VALUE else distanceM(lat, lon, ss.lat, ss.lon)
                val found = sessions.values.filter {
                    it.owner != me.id && it.status() == "active" && "location" in it.channels && !blocked(it.owner, me.id) && dist(it) <= (it.radius ?: 0)
                }.sortedBy(::dist)
                obj("broadcasts" to found.map { obj("session_id" to it.id, "event_name" to it.event, "preview" to preview(it.card), "in_range" to true) })
            }
            r("GET /v1/contacts") -> obj("contacts" to grants.values.filter { it.to == me.id && it.revokedAt == null && (q["event"] == null || q["event"] in it.events) }
                .reversed().map(::contactJson))
            r("GET /v1/contacts/*") -> contactDetail(myContact(me, a))
            r("PATCH /v1/contacts/*") -> {
                val g = myContact(me, a)
                body.bool("phone_synced")?.let { g.phoneSynced = it }
                body.str("notes")?.let { g.notes = it }
                body.str("reminder_at")?.let { g.reminder = it.trim().ifEmpty { null } }
                if (body.bool("clear_reminder") == true) g.reminder = null
                contactDetail(g)
            }
            r("POST /v1/contacts/*/updates/*") -> {
                val g = myContact(me, a)
                val v = pending(g) ?: fail(409, "no_pending_update")
                when (s[4]) {
                    "accept" -> { g.accepted = v.no; g.updatedAt = now() }
                    "decline" -> g.declined = v.no
                    else -> notFound("route")
                }
                contactDetail(g)
            }
            r("POST /v1/grants/*/revoke") -> {
                val g = grants[a]?.takeIf { it.card.owner == me.id } ?: notFound("grant")
                if (g.revokedAt == null) g.revokedAt = now()
                obj("grant_id" to g.id, "status" to "revoked", "recipient_phone_synced" to g.phoneSynced, "revoked_at" to g.revokedAt)
            }
            else -> fail(404, "not_found", "no route for $m ${ex.requestURI.path}")
        }
    }

    private fun auth(ex: HttpExchange): User {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val t = auths.firstOrNull { header == "Bearer ${it.access}" } ?: fail(401, "unauthorized", "invalid access token")
        if (now() >= t.expires) fail(401, "unauthorized", "access token expired")
        return users.getValue(t.user)
    }

    private fun signIn(provider: String, key: String, email: String?, body: JsonObject): JsonObject {
        val found = users.values.firstOrNull { it.provider == provider && it.key == key }
        val u = found ?: User(id("usr"), provider, key, email, body.str("display_name")?.trim().orEmpty(), body.str("locale")?.ifBlank { null } ?: "en")
        users[u.id] = u
        val t = Auth(u.id, token(), now().plusSeconds(accessTokenLifetimeSec), token()).also { auths += it }
        return obj("access_token" to t.access, "refresh_token" to t.refresh, "user" to userJson(u), "is_new_user" to (found == null))
    }

    private fun deleteUser(u: User) {
        users.remove(u.id)
        auths.removeIf { it.user == u.id }
        devices.values.removeIf { it.first == u.id }
        cards.values.removeIf { it.owner == u.id }
        grants.values.removeIf { it.to == u.id || it.card.owner == u.id }
        reqs.values.removeIf { it.from == u.id || it.to == u.id }
        sessions.values.removeIf { it.owner == u.id }
        offers.values.removeIf { it.card.owner == u.id }
        blocks.removeIf { it.first == u.id || it.second == u.id }
    }

    private fun myCard(u: User, id: String?) = cards[id]?.takeIf { it.owner == u.id && !it.deleted } ?: notFound("card")
    private fun cardsOf(userId: String) = cards.values.filter { it.owner == userId && !it.deleted }
    private fun locked(c: Card) = if (c.company != null) listOf("company") else emptyList()
    private fun activeGrants(c: Card) = grants.values.filter { it.card == c && it.revokedAt == null }

    private fun notifyHolders(c: Card): JsonObject {
        c.notified = c.current.no
        return obj("card_id" to c.id, "notified_version_no" to c.notified, "recipients_notified" to activeGrants(c).count { it.accepted < c.notified })
    }

    private fun cardJson(c: Card) = obj(
        "id" to c.id, "kind" to c.kind, "label" to c.label, "language" to c.language,
        "share_code" to c.code, "share_url" to "$base/${c.code}", "current_version_no" to c.current.no, "last_notified_version_no" to c.notified,
        "fields" to c.current.fields, "company_verified" to c.verified, "company_name" to c.company?.name, "company_domain" to c.company?.domain,
        "allow_employee_extras" to (c.company != null), "locked_field_names" to locked(c),
        "status" to if (c.company != null && !c.verified) "pending_verification" else "active", "created_at" to c.at, "updated_at" to c.updatedAt,
    )

    private fun preview(c: Card) = c.current.fields.let { f ->
        obj("display_name" to (f.str("full_name")?.ifBlank { null } ?: users[c.owner]?.name.orEmpty()), "job_title" to f.str("job_title"),
            "company" to f.str("company"), "photo_url" to f.str("photo_url"), "company_verified" to c.verified)
    }

    private fun linkPreview(code: String): JsonObject {
        cards.values.firstOrNull { it.code == code && !it.deleted }?.let { return obj("kind" to "card", "preview" to preview(it)) }
        sessions.values.firstOrNull { it.code == code }?.let {
            if (it.status() != "active") fail(410, "session_ended")
            it.views++
            return obj("kind" to "session", "preview" to preview(it.card))
        }
        val o = offers[code]?.takeIf { !it.card.deleted } ?: notFound("link")
        if (now() >= o.expires) fail(410, "expired")
        return obj("kind" to "email_offer", "preview" to preview(o.card), "offer_id" to o.id, "expires_at" to o.expires)
    }

    private fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    private fun createRequest(u: User, body: JsonObject): JsonObject {
        val sid = body.str("session_id")
        val code = body.str("code")?.trim()
        val ss = if (sid != null) sessions[sid] ?: notFound("session") else sessions.values.firstOrNull { it.code == code }
        val c = ss?.card ?: cards.values.firstOrNull { it.code == code && !it.deleted }
            ?: if (code.isNullOrEmpty()) bad("code or session_id is required") else fail(404, "invalid_code")
        if (ss != null && ss.status() != "active") fail(410, "session_ended")
        if (c.owner == u.id) bad("own card")
        if (blocked(c.owner, u.id)) fail(403, "blocked")
        if (activeGrants(c).any { it.to == u.id }) fail(409, "already_granted")
        val rq = reqs.values.firstOrNull { it.from == u.id && it.cardId == c.id && it.status == "pending" }
            ?: Req(id("req"), "request", u.id, c.owner, c.id, body.str("channel") ?: if (sid != null) "location" else "link", false, ss)
        reqs[rq.id] = rq
        return reqJson(rq, u)
    }

    /** Sends the card to the requester; send_and_request also asks the requester for theirs. */
    private fun approve(u: User, rq: Req, mode: String, cardId: String?): JsonObject {
        if (rq.to != u.id) notFound("request")
        if (rq.status != "pending") fail(409, "invalid_state", "request is ${rq.status}")
        if (mode !in modes) bad("invalid mode")
        if (blocked(u.id, rq.from)) fail(403, "blocked")
        val c = (cardId ?: rq.cardId)?.let { myCard(u, it) } ?: cardsOf(u.id).firstOrNull()
            ?: fail(409, "no_card")
        rq.cardId = c.id; rq.status = "approved"; rq.mode = mode; rq.decidedAt = now()
        val g = grantTo(c, rq.from, rq.session?.event)
        val back = if (mode == "send_and_request" && !rq.reciprocal) {
            val theirs = cardsOf(rq.from).firstOrNull()
            Req(id("req"), "request", u.id, rq.from, theirs?.id, rq.channel, true, rq.session).also { reqs[it.id] = it }
        } else null
        return obj(
            "request" to reqJson(rq, u), "reciprocal_request_id" to back?.id,
            "grant" to obj("id" to g.id, "card_id" to c.id, "recipient_user_id" to g.to, "accepted_version_no" to g.accepted, "status" to "active", "created_at" to g.at),
        )
    }

    private fun grantTo(c: Card, to: String, event: String?): Grant {
        val g = activeGrants(c).firstOrNull { it.to == to } ?: Grant(id("grant"), c, to).also { grants[it.id] = it }
        event?.let { g.events += it }
        return g
    }

    private fun selfDeclared(u: User): JsonObject {
        val f = cardsOf(u.id).firstOrNull()?.current?.fields ?: empty
        return obj("display_name" to u.name, "company" to f.str("company"), "job_title" to f.str("job_title"), "photo_url" to f.str("photo_url"))
    }

    private fun reqJson(rq: Req, viewer: User): JsonObject {
        val c = cards[rq.cardId]
        val other = users.getValue(if (rq.from == viewer.id) rq.to else rq.from)
        return obj(
            "id" to rq.id, "card_id" to c?.id, "card_label" to c?.label, "kind" to rq.kind, "channel" to rq.channel, "status" to rq.status,
            "reciprocal" to rq.reciprocal, "event_name" to rq.session?.event, "created_at" to rq.at, "decided_at" to rq.decidedAt,
            "other_party" to obj("user_id" to other.id, "self_declared" to selfDeclared(other), "verified" to identity(other)),
        )
    }

    private fun mySession(u: User, id: String) = sessions[id]?.takeIf { it.owner == u.id } ?: notFound("session")

    private fun createSession(u: User, body: JsonObject): JsonObject {
        val c = myCard(u, body.str("card_id"))
        val channels = (body["channels"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty().ifEmpty { bad("channels must not be empty") }
        val duration = body.num("duration_sec")?.toInt() ?: bad("duration_sec is required")
        if (duration !in 1..durations.max()) bad("duration_sec is between 1 and ${durations.max()}")
        var radius = body.num("radius_m")?.toInt()
        if ("location" in channels) {
            if (body.num("lat") == null || body.num("lon") == null) bad("lat and lon are required")
            radius = radius ?: radii.first()
            if (radius !in 1..maxRadius) bad("radius_m is between 1 and $maxRadius")
        }
        val ss = Sess(id("ses"), u.id, c, body.str("event_name")?.trim()?.ifEmpty { null }, shareCode(), channels, radius,
            body.num("lat"), body.num("lon"), now().plusSeconds(duration.toLong()))
        sessions[ss.id] = ss
        return sessJson(ss)
    }

    private fun stats(ss: Sess): JsonObject {
        val (back, asked) = reqs.values.filter { it.session == ss }.partition { it.reciprocal }
        return obj("views" to ss.views, "requests" to asked.size, "approvals" to asked.count { it.status == "approved" },
            "exchanges" to asked.count { it.mode == "send_and_request" }, "received_back" to back.count { it.status == "approved" })
    }

    private fun sessJson(ss: Sess) = obj(
        "id" to ss.id, "card_id" to ss.card.id, "card_label" to ss.card.label, "event_name" to ss.event, "share_code" to ss.code,
        "share_url" to "$base/${ss.code}", "channels" to ss.channels, "radius_m" to ss.radius, "starts_at" to ss.starts, "ends_at" to ss.ends,
        "ended_at" to ss.endedAt, "status" to ss.status(), "stats" to stats(ss), "created_at" to ss.starts,
    )

    /** Haversine distance in metres. */
    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun myContact(u: User, id: String) = grants[id]?.takeIf { it.to == u.id && it.revokedAt == null } ?: notFound("contact")

    /** The notified version that the holder has neither accepted nor declined. */
    private fun pending(g: Grant) = g.card.let { c -> if (c.notified > g.accepted && c.notified != g.declined) c.version(c.notified) else null }

    private fun blank(e: JsonElement?) = e == null || e is JsonNull || (e is JsonPrimitive && e.isString && e.content.isBlank()) ||
        (e is JsonArray && e.isEmpty()) || (e is JsonObject && e.isEmpty())

    /** Top-level field names that differ; catalog fields are named by their own keys. */
    private fun changedFields(a: JsonObject, b: JsonObject): List<String> {
        fun diff(x: JsonObject, y: JsonObject) = (x.keys + y.keys).filter { if (blank(x[it]) || blank(y[it])) blank(x[it]) != blank(y[it]) else x[it] != y[it] }
        return diff(a, b).filter { it != "catalog_fields" } + diff(a["catalog_fields"] as? JsonObject ?: empty, b["catalog_fields"] as? JsonObject ?: empty)
    }

    private fun contactJson(g: Grant): JsonObject {
        val c = g.card
        val accepted = c.version(g.accepted).fields
        val pend = pending(g)
        return obj(
            "grant_id" to g.id, "card_id" to c.id, "owner_user_id" to c.owner, "kind" to c.kind,
            "accepted_version_no" to g.accepted, "latest_version_no" to max(c.notified, g.accepted), "has_pending_update" to (pend != null),
            "pending_changed_fields" to pend?.let { changedFields(accepted, it.fields) }.orEmpty(), "phone_synced" to g.phoneSynced,
            "company_verified" to c.verified, "company_name" to c.company?.name, "company_domain" to c.company?.domain,
            "events" to g.events.toList(), "notes" to g.notes, "reminder_at" to g.reminder,
            "fields" to accepted, "created_at" to g.at, "last_updated_at" to g.updatedAt, "owner_joined_at" to users[c.owner]?.at,
        )
    }

    private fun contactDetail(g: Grant) = obj("contact" to contactJson(g), "pending_update" to pending(g)?.let {
        obj("version_no" to it.no, "changed_fields" to changedFields(g.card.version(g.accepted).fields, it.fields), "fields" to it.fields, "created_at" to it.at)
    })

    private fun identity(u: User) = obj("provider" to u.provider, "email" to u.email)

    private fun userJson(u: User) = obj(
        "id" to u.id, "display_name" to u.name, "locale" to u.locale, "plan_id" to u.plan, "identities" to listOf(identity(u)),
        "notification_preferences" to u.prefs, "created_at" to u.at,
    )
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("stub.port")?.toIntOrNull() ?: 18080
    val stub = BackendStub(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("[BackendStub] CardPlease API stand-in listening on http://127.0.0.1:$port")
    CountDownLatch(1).await()
}
