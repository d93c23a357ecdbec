/*
 * Wraps a JSON-over-HTTP service in suspend functions that run blocking OkHttp calls on
 * Dispatchers.IO and use kotlinx.serialization for bodies. Almost every public function encodes
 * its request model, passes method, path and an authenticated flag to executeRaw, and decodes the
 * returned string into its response type. executeRaw reads tokens from SessionStore for each
 * attempt. On a 401 it calls tryRefreshToken, which writes new tokens back to the same store, and
 * then repeats the request once. fetchConfig is the one call that skips executeRaw: it talks to
 * the store's cached config and ETag directly and never refreshes tokens.
 */
package tr.com.zenvarel.cardplease.data.network

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.ActivateCompanyCardRequest
import tr.com.zenvarel.cardplease.data.model.ActivateCompanyCardResponse
import tr.com.zenvarel.cardplease.data.model.ApiErrorEnvelope
import tr.com.zenvarel.cardplease.data.model.ApproveRequestBody
import tr.com.zenvarel.cardplease.data.model.ApproveRequestResponse
import tr.com.zenvarel.cardplease.data.model.AuthSessionResponse
import tr.com.zenvarel.cardplease.data.model.AuthTokenResponse
import tr.com.zenvarel.cardplease.data.model.BulkApproveRequestBody
import tr.com.zenvarel.cardplease.data.model.BulkApproveResponse
import tr.com.zenvarel.cardplease.data.model.CardDto
import tr.com.zenvarel.cardplease.data.model.CardGrantListResponse
import tr.com.zenvarel.cardplease.data.model.CardListResponse
import tr.com.zenvarel.cardplease.data.model.ConfigResponse
import tr.com.zenvarel.cardplease.data.model.ContactDetailResponse
import tr.com.zenvarel.cardplease.data.model.ContactListResponse
import tr.com.zenvarel.cardplease.data.model.CreateBlockRequest
import tr.com.zenvarel.cardplease.data.model.CreateCardRequest
import tr.com.zenvarel.cardplease.data.model.CreateEmailOfferRequest
import tr.com.zenvarel.cardplease.data.model.CreateExchangeRequestBody
import tr.com.zenvarel.cardplease.data.model.CreateReportRequest
import tr.com.zenvarel.cardplease.data.model.CreateShareSessionRequest
import tr.com.zenvarel.cardplease.data.model.DeviceResponse
import tr.com.zenvarel.cardplease.data.model.EmailAuthStartRequest
import tr.com.zenvarel.cardplease.data.model.EmailAuthStartResponse
import tr.com.zenvarel.cardplease.data.model.EmailAuthVerifyRequest
import tr.com.zenvarel.cardplease.data.model.EmailOfferResponse
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestDto
import tr.com.zenvarel.cardplease.data.model.ExchangeRequestListResponse
import tr.com.zenvarel.cardplease.data.model.LinkPreviewResponse
import tr.com.zenvarel.cardplease.data.model.NearbyBroadcastListResponse
import tr.com.zenvarel.cardplease.data.model.NotifyCardHoldersResponse
import tr.com.zenvarel.cardplease.data.model.OAuthSignInRequest
import tr.com.zenvarel.cardplease.data.model.PhotoUploadResponse
import tr.com.zenvarel.cardplease.data.model.RefreshTokenRequest
import tr.com.zenvarel.cardplease.data.model.RegisterDeviceRequest
import tr.com.zenvarel.cardplease.data.model.RevokeGrantResponse
import tr.com.zenvarel.cardplease.data.model.ShareSessionDto
import tr.com.zenvarel.cardplease.data.model.ShareSessionListResponse
import tr.com.zenvarel.cardplease.data.model.ShareSessionStatsResponse
import tr.com.zenvarel.cardplease.data.model.UpdateCardRequest
import tr.com.zenvarel.cardplease.data.model.UpdateContactRequest
import tr.com.zenvarel.cardplease.data.model.UpdateMeRequest
import tr.com.zenvarel.cardplease.data.model.UserProfile

// Client for the CardPlease HTTP API. Token refreshes run under a lock shared by all instances,
// and error bodies are turned into an ApiException.
class CardPleaseApi(
    baseUrl: String,
    private val store: SessionStore,
    client: OkHttpClient? = null,
) {
    /**
     * Because the mutex lives in the companion object, there is one per loaded class. Two
     * CardPleaseApi objects that share a SessionStore therefore still queue their refresh attempts
     * behind each other.
     */
    companion object {
        private val refreshMutex = Mutex()
    }

    /**
     * ignoreUnknownKeys lets replies carry fields the models lack. explicitNulls = false drops
     * null properties from encoded bodies, so a request built with only some arguments set
     * serialises without the others. For example, ApproveRequestBody(mode = "send", cardId = null)
     * goes out without a cardId key.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * Inside this initializer, client refers to the constructor parameter, which the property
     * shadows. A caller-supplied client is used unchanged, timeouts included. Otherwise the
     * default allows 10 seconds to connect and 15 seconds each for reads and writes.
     */
    private val client = client ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Every JSON body is sent with this type. Bodyless POSTs further down use an empty body with a
     * null media type instead.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val cleanBase = baseUrl.trimEnd('/')

    /**
     * No Authorization header is added, and a 401 here is not retried with a refreshed token.
     */
    suspend fun fetchConfig(): ConfigResponse = withContext(Dispatchers.IO) {
        val (cached, etag) = store.getCachedConfig()
        val reqBuilder = Request.Builder()
            .url("$cleanBase/v1/config")
            .get()
        // A conditional request is only made when a non-blank ETag is stored. Without one, the
        // server should always return a full body.
        if (!etag.isNullOrBlank()) {
            reqBuilder.header("If-None-Match", etag)
        }
        val response = client.newCall(reqBuilder.build()).execute()
        response.use {
            // OkHttp treats only 2xx as successful. A 304 that arrives with nothing cached falls
            // through to the error branch below, where cached is null, so it throws
            // parseApiError(304, body).
            if (it.code == 304 && cached != null) return@withContext cached
            // The body is read once, and an absent body becomes "". This keeps both the decode and
            // the error parsing working on a string.
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // A failed request still yields the cached config when one exists.
                if (cached != null) return@withContext cached
                // Reaching this line means the status was non-2xx and there was no cached copy to
                // fall back on.
                throw parseApiError(it.code, body)
            }
            // A body that fails to decode throws a serialization error. The cached fallback above
            // does not cover that case, and nothing is saved.
            val config = json.decodeFromString<ConfigResponse>(body)
            // The config is stored only after it decodes successfully, together with the reply's
            // ETag. That header may be null, and a null ETag suppresses If-None-Match on the next
            // call.
            store.saveCachedConfig(config, it.header("ETag"))
            return@withContext config
        }
    }

    /**
     * Sent unauthenticated, so no bearer header is attached and a 401 is thrown as ApiException
     * instead of triggering a refresh. The decode target is inferred from the declared return
     * type.
     */
    suspend fun signInWithGoogle(idToken: String, displayName: String?, locale: String?): AuthSessionResponse {
        val payload = json.encodeToString(
            OAuthSignInRequest(idToken = idToken, displayName = displayName, locale = locale)
        ).toRequestBody(jsonMediaType)
        val raw = executeRaw(
            method = "POST",
            path = "/v1/auth/google",
            body = payload,
            authenticated = false,
        )
        return json.decodeFromString(raw)
    }

    /**
     * Unauthenticated, like sign-in. locale may be null, in which case explicitNulls = false omits
     * it from the JSON.
     */
    suspend fun startEmailAuth(email: String, locale: String?): EmailAuthStartResponse {
        val payload = json.encodeToString(
            EmailAuthStartRequest(email = email, locale = locale)
        ).toRequestBody(jsonMediaType)
        val raw = executeRaw(
            method = "POST",
            path = "/v1/auth/email/start",
            body = payload,
            authenticated = false,
        )
        return json.decodeFromString(raw)
    }

    /*
     * Each call encodes its request with json, sends it through executeRaw and decodes the returned
     * string, so a reply that does not match the model throws from kotlinx.serialization.
     */
    // ---- Auth ----

    suspend fun verifyEmailAuth(email: String, code: String, displayName: String?, locale: String): AuthSessionResponse {
        // Arguments are passed by position, so their order has to follow EmailAuthVerifyRequest's
        // constructor. Unlike startEmailAuth, locale here is non-null and is always sent.
        val body = json.encodeToString(EmailAuthVerifyRequest.serializer(), EmailAuthVerifyRequest(email, code, displayName, locale)).toRequestBody(jsonMediaType)
        val resp = executeRaw("POST", "/v1/auth/email/verify", body, authenticated = false)
        return json.decodeFromString(AuthSessionResponse.serializer(), resp)
    }

    // Logout is best effort: any failure is swallowed.
    suspend fun logout(refreshToken: String) =
        runCatching {
            // The refresh token travels in the body, and the call is unauthenticated. An expired
            // access token therefore neither blocks logout nor starts a refresh.
            val body = json.encodeToString(RefreshTokenRequest.serializer(), RefreshTokenRequest(refreshToken)).toRequestBody(jsonMediaType)
            // The trailing .let { } discards the Result, so logout returns Unit and the caller
            // never sees an outcome.
            executeRaw("POST", "/v1/auth/logout", body, authenticated = false)
        }.let { }

    // ---- Me ----

    suspend fun getMe(): UserProfile {
        // This call is authenticated: an expired access token gets one refresh-and-retry cycle
        // inside executeRaw before any ApiException reaches the caller.
        val resp = executeRaw("GET", "/v1/me", null, authenticated = true)
        return json.decodeFromString(UserProfile.serializer(), resp)
    }

    suspend fun updateMe(req: UpdateMeRequest): UserProfile {
        // The reply is the updated profile, decoded with the same serializer getMe uses.
        val body = json.encodeToString(UpdateMeRequest.serializer(), req).toRequestBody(jsonMediaType)
        val resp = executeRaw("PATCH", "/v1/me", body, authenticated = true)
        return json.decodeFromString(UserProfile.serializer(), resp)
    }

    suspend fun registerDevice(platform: String, fcmToken: String): DeviceResponse {
        // platform and fcmToken go into RegisterDeviceRequest by position.
        val body = json.encodeToString(RegisterDeviceRequest.serializer(), RegisterDeviceRequest(platform, fcmToken)).toRequestBody(jsonMediaType)
        val resp = executeRaw("POST", "/v1/me/devices", body, authenticated = true)
        return json.decodeFromString(DeviceResponse.serializer(), resp)
    }

    // Request functions for deleting the account and for listing, creating, activating, updating,
    // deleting and rotating the share code of cards.
    suspend fun deleteMe() {
        // The response text is thrown away. Success means executeRaw returned without throwing,
        // and any non-2xx status surfaces as ApiException.
        executeRaw("DELETE", "/v1/me", null, authenticated = true)
    }

    suspend fun listCards(): CardListResponse {
        // The whole list comes back in one reply. No paging parameters are sent.
        val raw = executeRaw("GET", "/v1/cards", null, authenticated = true)
        return json.decodeFromString(CardListResponse.serializer(), raw)
    }

    suspend fun createCard(req: CreateCardRequest): CardDto {
        val body = json.encodeToString(CreateCardRequest.serializer(), req).toRequestBody(jsonMediaType)
        // The created card is read back from the reply, so any fields the server assigns come from
        // there.
        val raw = executeRaw("POST", "/v1/cards", body, authenticated = true)
        return json.decodeFromString(CardDto.serializer(), raw)
    }

    suspend fun activateCompanyCard(code: String): ActivateCompanyCardResponse {
        // The code is sent in the JSON body, not the path, so it needs no URL encoding.
        val req = ActivateCompanyCardRequest(code = code)
        val body = json.encodeToString(ActivateCompanyCardRequest.serializer(), req).toRequestBody(jsonMediaType)
        val raw = executeRaw("POST", "/v1/cards/company/activate", body, authenticated = true)
        return json.decodeFromString(ActivateCompanyCardResponse.serializer(), raw)
    }

    suspend fun updateCard(cardId: String, req: UpdateCardRequest): CardDto {
        val body = json.encodeToString(UpdateCardRequest.serializer(), req).toRequestBody(jsonMediaType)
        // cardId is placed into the path as given, so it must already be a valid path segment.
        val raw = executeRaw("PATCH", "/v1/cards/$cardId", body, authenticated = true)
        return json.decodeFromString(CardDto.serializer(), raw)
    }

    suspend fun deleteCard(cardId: String) {
        // As with deleteMe, only success or an exception matters.
        executeRaw("DELETE", "/v1/cards/$cardId", null, authenticated = true)
    }

    suspend fun rotateShareCode(cardId: String): CardDto {
        // Empty body without a content type
        val body = "".toRequestBody(null)
        // OkHttp's Request.Builder.method rejects a POST whose body is null, so an empty body is
        // passed even though the endpoint takes no payload.
        val raw = executeRaw("POST", "/v1/cards/$cardId/share-code/rotate", body, authenticated = true)
        return json.decodeFromString(CardDto.serializer(), raw)
    }

    // Suspend calls that send card, grant, photo, share link, email offer and session
    // requests and decode their replies.
    suspend fun notifyCardHolders(cardId: String): NotifyCardHoldersResponse {
        // Uses the same empty, untyped body as rotateShareCode, for the same OkHttp reason.
        val rawBody = executeRaw(
            method = "POST",
            path = "/v1/cards/$cardId/notify",
            body = "".toRequestBody(null),
            authenticated = true,
        )
        return json.decodeFromString(rawBody)
    }

    /**
     * A GET is allowed a null body. The response type comes from the function's return type.
     */
    suspend fun listCardGrants(cardId: String): CardGrantListResponse {
        val rawBody = executeRaw(
            method = "GET",
            path = "/v1/cards/$cardId/grants",
            body = null,
            authenticated = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun uploadCardPhoto(jpegBytes: ByteArray): PhotoUploadResponse {
        // The bytes are sent as they are, labelled image/jpeg, with no check that they really are
        // JPEG data.
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val rawBody = executeRaw(
            method = "POST",
            path = "/v1/media/photos",
            body = body,
            authenticated = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun previewShareLink(code: String): LinkPreviewResponse {
        // URLEncoder does form encoding, which turns spaces into "+" and "/" into %2F. For
        // example, "ab c/d" becomes "ab+c%2Fd". This keeps a slash inside the code from splitting
        // the path.
        val encoded = URLEncoder.encode(code, "UTF-8")
        // Unauthenticated, so a link can be previewed without a signed-in session.
        val rawBody = executeRaw(
            method = "GET",
            path = "/v1/links/$encoded",
            body = null,
            authenticated = false,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun createEmailOffer(cardId: String, recipientEmail: String): EmailOfferResponse {
        // encodeToString infers the serializer from the argument's static type.
        val body = json.encodeToString(
            CreateEmailOfferRequest(cardId = cardId, recipientEmail = recipientEmail),
        ).toRequestBody(jsonMediaType)
        val rawBody = executeRaw(
            method = "POST",
            path = "/v1/links/email",
            body = body,
            authenticated = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun listSessions(): ShareSessionListResponse {
        // The reply is decoded from the return type, as listCardGrants is.
        val rawBody = executeRaw(
            method = "GET",
            path = "/v1/sessions",
            body = null,
            authenticated = true,
        )
        return json.decodeFromString(rawBody)
    }

    suspend fun createSession(req: CreateShareSessionRequest): ShareSessionDto {
        val body = json.encodeToString(CreateShareSessionRequest.serializer(), req)
        // The encoded string is turned into a JSON body inline here, not in a separate step.
        val raw = executeRaw("POST", "/v1/sessions", body.toRequestBody(jsonMediaType), authenticated = true)
        return json.decodeFromString(ShareSessionDto.serializer(), raw)
    }

    suspend fun getSession(sessionId: String): ShareSessionDto {
        // Neither sessionId nor the other IDs in paths are encoded.
        val raw = executeRaw("GET", "/v1/sessions/$sessionId", null, authenticated = true)
        return json.decodeFromString(ShareSessionDto.serializer(), raw)
    }

    suspend fun endSession(sessionId: String): ShareSessionDto {
        // The end call is a POST without payload
        val raw = executeRaw("POST", "/v1/sessions/$sessionId/end", "".toRequestBody(null), authenticated = true)
        // The session returned after ending it reflects its state on the server.
        return json.decodeFromString(ShareSessionDto.serializer(), raw)
    }

    suspend fun getSessionStats(sessionId: String): ShareSessionStatsResponse {
        // The stats reply type differs from ShareSessionDto, so it uses its own serializer.
        val raw = executeRaw("GET", "/v1/sessions/$sessionId/stats", null, authenticated = true)
        return json.decodeFromString(ShareSessionStatsResponse.serializer(), raw)
    }

    /**
     * "%.6f" rounds to six decimal places. For example, 12.3456789 becomes "12.345679" and 41.0
     * becomes "41.000000", so the query always has the form lat=…&lon=… with dot decimals.
     */
    suspend fun listNearbyBroadcasts(lat: Double, lon: Double): NearbyBroadcastListResponse {
        // Coordinates are sent with a fixed dot decimal separator
        val latParam = String.format(Locale.US, "%.6f", lat)
        val lonParam = String.format(Locale.US, "%.6f", lon)
        // The formatted numbers contain only digits, a dot and perhaps a minus sign, so they need
        // no encoding in the query.
        val raw = executeRaw("GET", "/v1/nearby?lat=$latParam&lon=$lonParam", null, authenticated = true)
        return json.decodeFromString(NearbyBroadcastListResponse.serializer(), raw)
    }

    /*
     * Every call here passes authenticated = true, and each response string is decoded straight into its
     * DTO, so a body that doesn't fit the serializer throws rather than returning.
     */
    suspend fun listRequests(box: String, status: String): ExchangeRequestListResponse {
        // box and status are inserted without encoding, so callers must pass values that are valid
        // in a query as they stand.
        val raw = executeRaw(
            method = "GET",
            path = "/v1/requests?box=$box&status=$status",
            body = null,
            authenticated = true
        )
        return json.decodeFromString(ExchangeRequestListResponse.serializer(), raw)
    }

    suspend fun createExchangeRequest(code: String, channel: String): ExchangeRequestDto {
        // This shares the endpoint and body type with createSessionExchangeRequest. What sets the
        // two apart is that this one fills in code.
        val raw = executeRaw(
            method = "POST",
            path = "/v1/requests",
            body = json.encodeToString(CreateExchangeRequestBody.serializer(), CreateExchangeRequestBody(code = code, channel = channel)).toRequestBody(jsonMediaType),
            authenticated = true
        )
        return json.decodeFromString(ExchangeRequestDto.serializer(), raw)
    }

    suspend fun createSessionExchangeRequest(sessionId: String, channel: String = "location"): ExchangeRequestDto {
        // This fills sessionId and leaves code unset, and channel defaults to "location" when the
        // caller omits it.
        val raw = executeRaw(
            method = "POST",
            path = "/v1/requests",
            body = json.encodeToString(
                CreateExchangeRequestBody.serializer(),
                CreateExchangeRequestBody(channel = channel, sessionId = sessionId)
            ).toRequestBody(jsonMediaType),
            authenticated = true
        )
        return json.decodeFromString(ExchangeRequestDto.serializer(), raw)
    }

    suspend fun acceptOffer(offerId: String): ExchangeRequestDto {
        // Bodyless POST, so the empty body satisfies OkHttp.
        val raw = executeRaw(
            method = "POST",
            path = "/v1/offers/$offerId/accept",
            body = "".toRequestBody(null),
            authenticated = true
        )
        return json.decodeFromString(ExchangeRequestDto.serializer(), raw)
    }

    suspend fun approveRequest(requestId: String, mode: String, cardId: String? = null): ApproveRequestResponse {
        // When cardId is null, explicitNulls = false leaves it out of the body, so only mode is
        // sent.
        val raw = executeRaw(
            method = "POST",
            path = "/v1/requests/$requestId/approve",
            body = json.encodeToString(ApproveRequestBody.serializer(), ApproveRequestBody(mode = mode, cardId = cardId)).toRequestBody(jsonMediaType),
            authenticated = true
        )
        return json.decodeFromString(ApproveRequestResponse.serializer(), raw)
    }

    // ---- Requests ----

    suspend fun declineRequest(requestId: String): ExchangeRequestDto {
        // The decline call carries an empty body without a media type.
        val response = executeRaw("POST", "/v1/requests/$requestId/decline", "".toRequestBody(null), true)
        // The declined request comes back as an ExchangeRequestDto.
        return json.decodeFromString(ExchangeRequestDto.serializer(), response)
    }

    suspend fun bulkApproveRequests(requestIds: List<String>, mode: String = "send"): BulkApproveResponse {
        // All IDs go in one request. An empty list is still sent, and what happens then is up to
        // the server.
        val response = executeRaw(
            "POST",
            "/v1/requests/bulk-approve",
            json.encodeToString(BulkApproveRequestBody.serializer(), BulkApproveRequestBody(requestIds, mode)).toRequestBody(jsonMediaType),
            true,
        )
        return json.decodeFromString(BulkApproveResponse.serializer(), response)
    }

    // ---- Blocks / reports ----

    suspend fun blockUser(blockedUserId: String) {
        // The reply body is ignored, and a non-2xx status throws ApiException.
        executeRaw("POST", "/v1/blocks", json.encodeToString(CreateBlockRequest.serializer(), CreateBlockRequest(blockedUserId)).toRequestBody(jsonMediaType), true)
    }

    suspend fun reportUser(targetUserId: String, reason: String, details: String = "") {
        // details defaults to "" and is passed explicitly, so an empty string is always sent.
        executeRaw("POST", "/v1/reports", json.encodeToString(CreateReportRequest.serializer(), CreateReportRequest(targetUserId, reason, details)).toRequestBody(jsonMediaType), true)
    }

    // ---- Contacts ----

    suspend fun listContacts(event: String? = null): ContactListResponse {
        // A null or blank event sends no query at all. Otherwise the value is form-encoded, so
        // "Tech Fair" becomes "?event=Tech+Fair".
        val suffix = if (event.isNullOrBlank()) "" else "?event=${URLEncoder.encode(event, "UTF-8")}"
        val response = executeRaw("GET", "/v1/contacts$suffix", null, true)
        return json.decodeFromString(ContactListResponse.serializer(), response)
    }

    suspend fun getContact(grantId: String): ContactDetailResponse {
        // grantId identifies the contact in this path.
        val response = executeRaw("GET", "/v1/contacts/$grantId", null, true)
        return json.decodeFromString(ContactDetailResponse.serializer(), response)
    }

    /*
     * Client for the contact and grant endpoints. Every reply is decoded with json, so a
     * body that doesn't match the expected response type throws instead of returning.
     */
    /** PATCHes only the phone-synced flag of the contact. */
    suspend fun updateContactPhoneSynced(grantId: String, phoneSynced: Boolean): ContactDetailResponse {
        // Only phoneSynced is set, so explicitNulls = false leaves the other nullable fields out
        // of the PATCH body.
        val body = json.encodeToString(
            UpdateContactRequest.serializer(), UpdateContactRequest(phoneSynced = phoneSynced)
        ).toRequestBody(jsonMediaType)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("PATCH", "/v1/contacts/$grantId", body, true)
        )
    }

    /** PATCHes the contact's notes and reminder; [clearReminder] asks the server to remove the reminder. */
    suspend fun updateContactMeta(
        grantId: String,
        notes: String? = null,
        reminderAt: String? = null,
        clearReminder: Boolean? = null,
    ): ContactDetailResponse {
        // Any argument left null is left out of the body, so a call with only notes sends only
        // notes.
        val body = json.encodeToString(
            UpdateContactRequest.serializer(), UpdateContactRequest(
                notes = notes, reminderAt = reminderAt, clearReminder = clearReminder
            )
        ).toRequestBody(jsonMediaType)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("PATCH", "/v1/contacts/$grantId", body, true)
        )
    }

    /** Accepts a pending update of the contact. */
    suspend fun acceptContactUpdate(grantId: String): ContactDetailResponse {
        // Accept, decline and revoke are all bodyless POSTs, so each passes an empty, untyped
        // body.
        val body = "".toRequestBody(null)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("POST", "/v1/contacts/$grantId/updates/accept", body, true)
        )
    }

    /** Declines a pending update of the contact. */
    suspend fun declineContactUpdate(grantId: String): ContactDetailResponse {
        // Decline is the counterpart of the accept call on the same grant and returns the same
        // contact detail.
        val body = "".toRequestBody(null)
        return json.decodeFromString(
            ContactDetailResponse.serializer(),
            executeRaw("POST", "/v1/contacts/$grantId/updates/decline", body, true)
        )
    }

    /** Revokes the grant. */
    suspend fun revokeGrant(grantId: String): RevokeGrantResponse {
        // Revoking returns its own response type, not the contact detail.
        val body = "".toRequestBody(null)
        return json.decodeFromString(
            RevokeGrantResponse.serializer(),
            executeRaw("POST", "/v1/grants/$grantId/revoke", body, true)
        )
    }

    // ── Internal network helpers ──────────────────────────

    private suspend inline fun <reified Req, reified Resp> executeUnauth(
        method: String,
        path: String,
        body: Req?
    ): Resp {
        val requestBody: RequestBody? = when {
            body != null && body !is Unit -> json.encodeToString(body)
                .toRequestBody(jsonMediaType)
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
        // The tokens read here are the ones this attempt uses. They are also passed to
        // tryRefreshToken, which compares them to tell whether another caller has already replaced
        // them.
        val session = store.getSession()
        val requestBuilder = Request.Builder()
            .url("$cleanBase$path")
            .method(method, body)

        // With a blank access token the request is still sent, just without Authorization. The
        // server's 401 then leads to the refresh check below.
        if (authenticated && session.accessToken.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${session.accessToken}")
        }

        // use closes the response even on early return or throw. The body is read before the 401
        // check, so the response is fully consumed either way.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()

            // All four conditions are required. A second 401 after a retry, an unauthenticated
            // call, or a blank refresh token all skip refreshing and throw.
            if (response.code == 401 && authenticated && !retried && session.refreshToken.isNotBlank()) {
                val refreshed = tryRefreshToken(session.accessToken, session.refreshToken)
                // If the refresh fails, control falls through and the 401 becomes an ApiException.
                // The retry rereads the session, so it sends the newly saved token.
                if (refreshed) {
                    // Retry exactly once with the refreshed token.
                    return@withContext executeRaw(method, path, body, authenticated = true, retried = true)
                }
            }

            // At this point any non-2xx response, including a 401 that could not be refreshed, is
            // turned into an ApiException.
            if (!response.isSuccessful) {
                throw parseApiError(response.code, rawBody)
            }
            // The raw text is returned, and each caller picks the model to decode it into.
            rawBody
        }
    }

    private suspend fun tryRefreshToken(failedAccessToken: String, refreshToken: String): Boolean =
        refreshMutex.withLock {
            val latest = store.getSession()
            // This is a double check under the lock. Suppose two calls fail with token A. The
            // first refreshes to B, and the second then sees B ≠ A and returns true without
            // another network call. A blank stored token does not count as a replacement.
            if (latest.accessToken.isNotBlank() && latest.accessToken != failedAccessToken) {
                return true
            }
            // The stored refresh token takes precedence, and the caller's copy is used only when
            // the stored one is blank.
            val refreshTokenToUse = latest.refreshToken.ifBlank { refreshToken }
            if (refreshTokenToUse.isBlank()) return false

            // Any exception from the network call or from decoding yields false without clearing
            // the session.
            runCatching {
                val payload = RefreshTokenRequest(refreshTokenToUse).toJson()
                val request = Request.Builder()
                    .url("$cleanBase/v1/auth/refresh")
                    .post(payload.toRequestBody(jsonMediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx refresh reply clears the stored session. The return false
                        // leaves use, runCatching and withLock at once because they are inline,
                        // and withLock still releases the mutex.
                        store.clearSession()
                        return false
                    }
                    val text = response.body?.string().orEmpty()
                    // The token pair is decoded with the shared json settings, so unknown keys in
                    // the reply are ignored.
                    val refreshed = text.fromJson<AuthTokenResponse>()
                    // Both tokens are saved while the lock is still held. A caller waiting on the
                    // mutex therefore sees the new access token at the check above.
                    store.saveTokens(refreshed.accessToken, refreshed.refreshToken)
                    return true
                }
            }.getOrDefault(false)
        }

    private fun parseApiError(statusCode: Int, rawBody: String): ApiException {
        // Any decode failure, such as an empty body, HTML or another JSON shape, becomes null and
        // falls to the generic case.
        val decoded = runCatching { rawBody.fromJson<ApiErrorEnvelope>() }.getOrNull()
        return if (decoded != null) {
            ApiException(statusCode, decoded.error.code, decoded.error.message)
        } else {
            // The generic case is built from the status alone. For example, a 502 yields code
            // "http_502" and message "HTTP 502".
            ApiException(statusCode, "http_$statusCode", "HTTP $statusCode")
        }
    }

    /**
     * The type is reified, so the serializer for T is picked at each call site and the class's
     * json settings apply.
     */
    private inline fun <reified T> T.toJson(): String = json.encodeToString(this)
    private inline fun <reified T> String.fromJson(): T = json.decodeFromString(this)
}
