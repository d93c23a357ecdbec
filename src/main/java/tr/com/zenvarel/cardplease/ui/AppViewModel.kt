package tr.com.zenvarel.cardplease.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.data.model.UserProfile
import tr.com.zenvarel.cardplease.data.model.UpdateMeRequest
import tr.com.zenvarel.cardplease.data.network.CardPleaseApi
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService
import tr.com.zenvarel.cardplease.platform.DeepLinkParser
import tr.com.zenvarel.cardplease.platform.IncomingPushEvent
import tr.com.zenvarel.cardplease.platform.PhoneContactsSync
import tr.com.zenvarel.cardplease.platform.PlayReferrerHelper
import tr.com.zenvarel.cardplease.platform.PushEventBus
import java.io.IOException
import java.util.Locale

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application.applicationContext)
    private val api = CardPleaseApi("https://api.backend.example", store)

    /** Phone contacts sync helper. */
    val contactsSync = PhoneContactsSync(application.applicationContext, store)

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    init {
        // Create the notification channels at app start.
        CardPleaseMessagingService.ensureNotificationChannels(application.applicationContext)
        viewModelScope.launch { bootstrap() }
        viewModelScope.launch {
            // All three request-related pushes trigger the same refresh of requests, sent requests
            // and contacts.
            PushEventBus.events.collect { event ->
                when (event) {
                    is IncomingPushEvent.RequestReceived -> refreshRequestsAndContacts()
                    is IncomingPushEvent.RequestUpdated -> refreshRequestsAndContacts()
                    is IncomingPushEvent.ContactUpdateAvailable -> refreshRequestsAndContacts()
                    is IncomingPushEvent.DeepLink -> handleIncomingLink(event.url)
                }
            }
        }
        // Forward refreshed FCM tokens to the backend.
        viewModelScope.launch {
            // This runs for the whole ViewModel lifetime, signed in or not.
            PushEventBus.newTokens.collect { token -> registerFcmToken(token) }
        }
    }

    private suspend fun bootstrap() {
        val session = store.getSession()
        _state.update { it.copy(languageOverride = session.languageOverride, phoneSyncEnabled = session.phoneSyncEnabled) }
        // A failed config fetch is ignored, and the default config stays in state.
        runCatching { api.fetchConfig() }
            .onSuccess { cfg -> _state.update { it.copy(config = cfg) } }

        // Install referrer check runs once per install; a share code found
        // there is kept as a pending deep link.
        if (!session.installReferrerChecked) {
            // The referrer is read only once per install. The flag is set even when no code is
            // found. The code is stored before the sign-in check, so a signed-out user keeps it
            // for after onboarding.
            val referrerCode = PlayReferrerHelper.fetchPendingCodeOnce(getApplication())
            store.markInstallReferrerChecked()
            if (!referrerCode.isNullOrBlank()) {
                store.setPendingDeepLinkCode(referrerCode)
            }
        }

        if (!session.isSignedIn()) {
            _state.update { it.copy(isSignedIn = false, isBootstrapping = false, needsProfileSetup = false) }
            return
        }
        runCatching { api.getMe() }
            .onSuccess { me ->
                val needsSetup = session.needsProfileSetup || me.displayName.isBlank()
                _state.update {
                    it.copy(
                        isSignedIn = true,
                        isBootstrapping = false,
                        needsProfileSetup = needsSetup,
                        onboardingPhotoUrl = session.onboardingPhotoUrl.ifBlank { null },
                        me = me,
                    )
                }
                // The isSignedIn = true update just above has to precede this call; otherwise
                // refreshAllData returns without fetching anything.
                refreshAllData()
                syncFcmToken()
                if (!needsSetup) {
                    resumePendingDeepLinkIfAny()
                }
            }
            .onFailure {
                store.clearSession()
                _state.update { it.copy(isSignedIn = false, isBootstrapping = false, needsProfileSetup = false) }
            }
    }

    fun clearBanner() {
        _state.update { it.copy(error = null, message = null) }
    }

    fun showMessage(msg: String) {
        _state.update { it.copy(message = msg, error = null) }
    }

    fun showError(err: String) {
        _state.update { it.copy(error = err, message = null) }
    }

    // ===== Deep-link state machine =====
    //
    // We hold onto the extracted code until the user is signed in and has
    // finished onboarding.
    fun handleIncomingLink(rawUrlOrCode: String?) {
        val code = DeepLinkParser.extractCodeFromInput(rawUrlOrCode) ?: return
        viewModelScope.launch {
            // Codes arriving before sign-in or during onboarding are stored instead of previewed.
            if (_state.value.isSignedIn && !_state.value.needsProfileSetup) {
                previewShareCode(code, channel = "link")
            } else {
                // Stash it. resumePendingDeepLinkIfAny() will pick it up after
                // the user finishes auth + onboarding.
                store.setPendingDeepLinkCode(code)
            }
        }
    }

    private suspend fun resumePendingDeepLinkIfAny() {
        val saved = store.getSession().pendingDeepLinkCode
        if (saved.isBlank()) return
        // The saved code is cleared before the preview request, so it is consumed exactly once. A
        // failing preview does not put it back.
        store.setPendingDeepLinkCode("")
        previewShareCode(saved, channel = "link")
    }

    fun startEmailSignIn(email: String) {
        viewModelScope.launch {
            runAction {
                api.startEmailSignIn(email)
                // emailForCode is set only after the code was sent, which moves the UI to the code
                // step.
                _state.update { it.copy(emailForCode = email, message = "Verification code sent") }
            }
        }
    }

    /** "Use a different email" — leave the code step so the user can re-enter. */
    fun resetEmailStep() {
        _state.update { it.copy(emailForCode = null) }
    }

    fun verifyEmailSignIn(email: String, code: String) {
        viewModelScope.launch {
            runAction {
                val response = api.verifyEmailSignIn(email, code)
                onSignedIn(response.accessToken, response.refreshToken, response.user, response.isNewUser)
            }
        }
    }

    fun signInWithGoogleToken(idToken: String, displayName: String?) {
        viewModelScope.launch {
            runAction {
                val response = api.googleSignIn(idToken, displayName)
                onSignedIn(response.accessToken, response.refreshToken, response.user, response.isNewUser)
            }
        }
    }

    private suspend fun onSignedIn(accessToken: String, refreshToken: String, user: UserProfile, requireProfileSetup: Boolean) {
        // Tokens and the setup flag are persisted before the follow-up calls below.
        store.saveTokens(accessToken, refreshToken)
        store.setNeedsProfileSetup(requireProfileSetup)
        _state.update {
            it.copy(
                isSignedIn = true,
                emailForCode = null,
                me = user,
                needsProfileSetup = requireProfileSetup,
            )
        }
        // refreshAllData bails out unless isSignedIn is already true, so the state update above
        // must come first. It starts its own coroutine and returns at once.
        refreshAllData()
        syncFcmToken()
        // A pending deep link is resumed only once onboarding is finished; completeProfileSetup
        // resumes it otherwise.
        if (!requireProfileSetup) {
            resumePendingDeepLinkIfAny()
        }
    }

    fun completeProfileSetup(fullName: String, photoUrl: String?) {
        val clean = fullName.trim()
        // The name is checked after trimming. For example " A " becomes "A", length 1, and is
        // silently ignored.
        if (clean.length < 2) return
        viewModelScope.launch {
            runAction {
                val response = api.updateMe(UpdateMeRequest(displayName = clean, photoUrl = photoUrl))
                store.setNeedsProfileSetup(false)
                _state.update { it.copy(needsProfileSetup = false, me = response, message = "Profile saved") }
                refreshAllData()
                resumePendingDeepLinkIfAny()
            }
        }
    }

    /**
     * Fetch the current FCM token and register it with the backend.
     */
    fun syncFcmToken() {
        // If FirebaseMessaging is unavailable, the exception is swallowed. Only successful,
        // non-blank tokens are registered.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    viewModelScope.launch { registerFcmToken(token) }
                }
            }
        }
    }

    private suspend fun registerFcmToken(token: String) {
        // Registration failures are ignored. Each sign-in and each refreshed token tries again.
        runCatching { api.registerDevice("android", token) }
    }

    fun signOut() {
        viewModelScope.launch {
            runAction {
                // A logout failure is ignored, so local sign-out always happens.
                runCatching { api.logout() }
                store.clearSession()
                // Everything except the fetched config returns to AppUiState defaults.
                _state.value = AppUiState(
                    isSignedIn = false,
                    isBootstrapping = false,
                    config = _state.value.config,
                )
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            runAction {
                // Unlike signOut, a failed delete throws before clearSession, so the user stays
                // signed in and sees the error.
                api.deleteAccount()
                store.clearSession()
                _state.value = AppUiState(
                    isSignedIn = false,
                    isBootstrapping = false,
                    config = _state.value.config,
                    message = "Account deleted",
                )
            }
        }
    }

    fun refreshAllData(userInitiated: Boolean = false) {
        viewModelScope.launch {
            if (!_state.value.isSignedIn) return@launch
            if (userInitiated) _state.update { it.copy(isRefreshing = true) }
            // The six calls run one after another. State is written only if all succeed, so one
            // failure leaves every list as it was and only sets error. isBusy is never touched
            // here.
            runCatching {
                val me = api.getMe()
                val cards = api.listCards().cards
                val sessions = api.listShareSessions(active = true).sessions
                val incoming = api.listRequests(direction = "incoming", status = "pending").requests
                val sent = api.listRequests(direction = "outgoing", status = "all").requests
                val contacts = api.listContacts().contacts
                _state.update {
                    it.copy(
                        me = me,
                        cards = cards,
                        activeSessions = sessions,
                        requests = incoming,
                        sentRequests = sent,
                        contacts = contacts,
                        isRefreshing = false,
                    )
                }
            }.onFailure { throwable ->
                _state.update { it.copy(isRefreshing = false, error = throwable.message) }
            }
        }
    }

    fun createCard(label: String, language: String, fields: CardFields, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                // A blank label is sent as "Card".
                val card = api.createCard(label.ifBlank { "Card" }, language, fields)
                _state.update {
                    it.copy(
                        cards = it.cards + card,
                        activeCardId = it.activeCardId ?: card.id,
                        message = "Card created",
                    )
                }
                onDone()
            }
        }
    }

    /**
     * Redeem a company-card activation code. [verifiedMsg] or [awaitingMsg]
     * is shown depending on whether the card was approved right away.
     */
    fun activateCompanyCard(code: String, verifiedMsg: String, awaitingMsg: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                val response = api.activateCompanyCardByCode(code)
                // refreshAllData is not awaited. The message and onDone happen before the card
                // list reloads.
                refreshAllData()
                _state.update {
                    it.copy(
                        message = if (response.autoApproved) verifiedMsg else awaitingMsg,
                    )
                }
                onDone()
            }
        }
    }

    fun updateCard(cardId: String, label: String, language: String, fields: CardFields, notifyHolders: Boolean = true, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                val updated = api.updateCard(
                    cardId = cardId,
                    label = label,
                    language = language,
                    fields = fields,
                    notifyConnectedUsersOnUpdate = notifyHolders,
                )
                _state.update { st ->
                    st.copy(
                        cards = st.cards.map { if (it.id == cardId) updated else it },
                        message = "Card updated",
                    )
                }
                onDone()
            }
        }
    }

    fun uploadCardPhotoBytes(jpegBytes: ByteArray, onUploaded: (String) -> Unit) {
        viewModelScope.launch {
            runAction {
                // If onUploaded throws, the "Photo uploaded" message is not shown.
                onUploaded(api.uploadCardPhotoJpeg(jpegBytes))
                _state.update { it.copy(message = "Photo uploaded") }
            }
        }
    }

    fun uploadCardPhoto(uri: Uri, onUploaded: (String) -> Unit) {
        viewModelScope.launch {
            runAction {
                val appContext = getApplication<Application>()
                // openInputStream returns null for a missing source; the IOException turns that
                // into the banner error. The whole file is read into memory.
                val bytes = appContext.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
                    ?: throw IOException("Selected photo could not be found")
                onUploaded(api.uploadCardPhotoJpeg(bytes))
                _state.update { it.copy(message = "Photo uploaded") }
            }
        }
    }

    fun deleteCard(cardId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                api.deleteCard(cardId)
                _state.update { st ->
                    st.copy(
                        cards = st.cards.filterNot { it.id == cardId },
                        activeCardId = if (st.activeCardId == cardId) null else st.activeCardId,
                        message = "Card deleted",
                    )
                }
                onDone()
            }
        }
    }

    fun rotateShareCode(cardId: String) {
        viewModelScope.launch {
            runAction {
                val updated = api.rotateCardCode(cardId)
                _state.update { st -> st.copy(cards = st.cards.map { if (it.id == cardId) updated else it }, message = "Share code rotated") }
            }
        }
    }

    fun notifyCardHolders(cardId: String, formatToast: (Int) -> String) {
        viewModelScope.launch {
            runAction {
                val response = api.notifyCardHolders(cardId)
                val count = response.recipients
                _state.update { it.copy(message = formatToast(count)) }
            }
        }
    }

    fun sendEmailOffer(cardId: String, recipientEmail: String, successMsg: String) {
        viewModelScope.launch {
            runAction {
                api.sendEmailOffer(cardId, recipientEmail)
                _state.update { it.copy(message = successMsg) }
            }
        }
    }

    fun loadCardGrants(cardId: String) {
        viewModelScope.launch {
            runAction(showBusy = false) {
                val response = api.getCardGrants(cardId)
                // Grants are keyed by id; for duplicate ids the last one in the response wins.
                _state.update { it.copy(activeCardGrants = response.grants.associateBy { grant -> grant.id }) }
            }
        }
    }

    fun revokeGrant(grantId: String, cardId: String) {
        viewModelScope.launch {
            runAction {
                api.revokeCardGrant(cardId, grantId)
                // This starts a separate non-busy load. Its failure still sets error, but runs
                // after this action's busy state ends.
                loadCardGrants(cardId)
            }
        }
    }

    fun createShareSession(
        cardId: String,
        eventName: String?,
        channels: List<String>,
        durationSec: Int,
        radiusM: Int? = null,
        lat: Double? = null,
        lon: Double? = null,
        onDone: () -> Unit = {},
    ) {
        viewModelScope.launch {
            runAction {
                // A blank event name is sent as null. The session list is re-fetched rather than
                // appended to.
                api.createShareSession(cardId, eventName?.ifBlank { null }, channels, durationSec, radiusM, lat, lon)
                val sessions = api.listShareSessions(active = true).sessions
                _state.update {
                    it.copy(
                        activeSessions = sessions,
                        message = "Share session created",
                    )
                }
                onDone()
            }
        }
    }

    fun endShareSession(sessionId: String) {
        viewModelScope.launch {
            runAction {
                api.endShareSession(sessionId)
                val sessions = api.listShareSessions(active = true).sessions
                _state.update { it.copy(activeSessions = sessions, message = "Session ended") }
            }
        }
    }

    /**
     * Load the statistics of a share session for the stats sheet.
     */
    fun openSessionStats(sessionId: String) {
        viewModelScope.launch {
            runAction {
                val stats = api.getSessionStats(sessionId)
                _state.update { it.copy(activeSessionStats = stats) }
            }
        }
    }

    fun closeSessionStats() {
        _state.update { it.copy(activeSessionStats = null) }
    }

    /**
     * Send the current location to the backend for a nearby scan.
     */
    fun scanNearbyLocation(lat: Double, lon: Double) {
        viewModelScope.launch {
            runAction {
                api.scanNearbyLocation(lat, lon)
            }
        }
    }

    /**
     * Request a card from a share session over the given channel.
     */
    fun requestCardFromSession(sessionId: String, channel: String, successMsg: String) {
        viewModelScope.launch {
            runAction {
                api.requestRelayCard(sessionId, channel)
                _state.update { it.copy(message = successMsg) }
            }
        }
    }

    fun selectContactEventFilter(eventName: String?) {
        _state.update { it.copy(selectedContactEvent = eventName) }
    }

    fun previewShareCode(rawInput: String, channel: String = "qr") {
        val code = DeepLinkParser.extractCodeFromInput(rawInput)
        // An unparseable input fails right away, without a network call. Links use channel "link",
        // and other callers default to "qr".
        if (code == null) {
            showError("Invalid CardPlease link or code")
            return
        }
        viewModelScope.launch {
            runAction {
                val preview = api.previewShareCode(code)
                _state.update { st ->
                    st.copy(
                        pendingPreview = PendingPreviewState(
                            code = code,
                            placeName = preview.placeName,
                            cardLabel = preview.card?.label,
                            status = preview.status,
                            channel = channel,
                        ),
                    )
                }
            }
        }
    }

    fun dismissPreview() {
        _state.update { it.copy(pendingPreview = null) }
    }

    fun submitPreviewRequest(successMsg: String) {
        // With no pending preview this does nothing.
        val preview = _state.value.pendingPreview ?: return
        viewModelScope.launch {
            runAction {
                api.requestCard(RequestCardBody(code = preview.code, channel = preview.channel))
                // The preview is cleared only after the request succeeds.
                _state.update { it.copy(message = successMsg, pendingPreview = null) }
                refreshRequestsAndContacts()
            }
        }
    }

    fun approveRequest(requestId: String, mode: String, cardId: String? = null) {
        viewModelScope.launch {
            runAction {
                api.approveRequest(requestId, mode, cardId)
                refreshRequestsAndContacts()
            }
        }
    }

    fun declineRequest(requestId: String) {
        viewModelScope.launch {
            runAction {
                api.declineRequest(requestId)
                refreshRequestsAndContacts()
            }
        }
    }

    fun bulkApprove(requestIds: List<String>, mode: String = "send") {
        // An empty selection makes no network call.
        if (requestIds.isEmpty()) return
        viewModelScope.launch {
            runAction {
                api.bulkApproveRequests(requestIds, mode)
                refreshRequestsAndContacts()
            }
        }
    }

    fun blockUser(blockedUserId: String, toastMsg: String) {
        viewModelScope.launch {
            runAction {
                api.blockUser(blockedUserId)
                _state.update { it.copy(message = toastMsg) }
                refreshRequestsAndContacts()
            }
        }
    }

    fun reportUser(targetUserId: String, reason: String, toastMsg: String) {
        viewModelScope.launch {
            runAction {
                api.reportUser(targetUserId, reason)
                _state.update { it.copy(message = toastMsg) }
            }
        }
    }

    /**
     * The three calls run sequentially, and state changes only when all succeed. A failure
     * propagates to the caller: runAction turns it into the banner.
     */
    private suspend fun refreshRequestsAndContacts() {
        val inbound = api.listRequests(direction = "incoming", status = "pending").requests
        val sent = api.listRequests(direction = "outgoing", status = "all").requests
        val contacts = api.listContacts().contacts
        _state.update { it.copy(requests = inbound, sentRequests = sent, contacts = contacts) }
    }

    // ===== Contact detail =====

    fun openContactDetail(grantId: String) {
        viewModelScope.launch {
            runAction {
                val detail = api.getContactDetail(grantId)
                _state.update { it.copy(contactDetail = detail) }
            }
        }
    }

    fun closeContactDetail() {
        _state.update { it.copy(contactDetail = null) }
    }

    fun saveContactNotesAndReminder(grantId: String, notes: String, reminderAt: String?, clearReminder: Boolean, savedToast: String) {
        viewModelScope.launch {
            runAction {
                // Blank notes are sent as null.
                api.updateContactNotes(grantId, notes.ifBlank { null })
                // A non-blank reminderAt wins over clearReminder. With neither, the reminder is
                // left untouched on the server.
                when {
                    !reminderAt.isNullOrBlank() -> api.setContactReminder(grantId, reminderAt)
                    clearReminder -> api.clearContactReminder(grantId)
                }
                val detail = api.getContactDetail(grantId)
                _state.update {
                    it.copy(
                        contactDetail = detail,
                        contacts = it.contacts.map { c -> if (c.grantId == grantId) c.copy(notes = notes.ifBlank { null }, reminderAt = reminderAt) else c },
                        message = savedToast,
                    )
                }
            }
        }
    }

    fun acceptContactUpdate(grantId: String) {
        viewModelScope.launch {
            runAction {
                api.acceptContactUpdate(grantId)
                refreshAllData()
                // This runs alongside the refresh, not after it.
                openContactDetail(grantId)
            }
        }
    }

    fun declineContactUpdate(grantId: String) {
        viewModelScope.launch {
            runAction {
                api.declineContactUpdate(grantId)
                refreshAllData()
                openContactDetail(grantId)
            }
        }
    }

    // ===== Phone Contacts sync =====

    fun setPhoneSyncEnabled(enabled: Boolean) {
        viewModelScope.launch {
            store.setPhoneSyncEnabled(enabled)
            _state.update { it.copy(phoneSyncEnabled = enabled) }
            // The full sync runs only when enabling and write permission is already held. The
            // preference is saved regardless.
            if (enabled && contactsSync.hasWritePermission()) syncAllContactsToPhone()
        }
    }

    /** Saves a single contact to the phone's contacts. */
    fun syncSingleContactToPhone(contact: ContactSummary) {
        viewModelScope.launch {
            runAction {
                val result = contactsSync.upsertContact(contact.grantId, contact.fields, _state.value.config.fieldCatalog)
                // The backend flag is only sent for contacts not yet marked. Its failure is
                // ignored, but the local copy is still marked synced.
                if (result.isSuccess && !contact.phoneSynced) {
                    runCatching { api.updateContactPhoneSynced(contact.grantId, true) }
                    _state.update {
                        it.copy(
                            contacts = it.contacts.map { c -> if (c.grantId == contact.grantId) c.copy(phoneSynced = true) else c },
                            message = "Saved to phone contacts",
                        )
                    }
                }
            }
        }
    }

    private suspend fun syncAllContactsToPhone() {
        // This works on a snapshot of the list. A contact whose upsert fails is skipped, and the
        // loop goes on.
        val currentContacts = _state.value.contacts
        for (contact in currentContacts) {
            val result = contactsSync.upsertContact(contact.grantId, contact.fields, _state.value.config.fieldCatalog)
            if (result.isSuccess && !contact.phoneSynced) {
                runCatching { api.updateContactPhoneSynced(contact.grantId, true) }
            }
        }
        // Reload the contact list after syncing.
        runCatching { api.listContacts().contacts }
            .onSuccess { updated -> _state.update { it.copy(contacts = updated) } }
    }

    // ===== Language override =====

    fun setLanguageOverride(lang: String) {
        viewModelScope.launch {
            store.setLanguageOverride(lang)
            _state.update { it.copy(languageOverride = lang) }
            // A blank language clears the local override but is not sent to the server.
            if (_state.value.isSignedIn && lang.isNotBlank()) {
                runCatching {
                    api.updateMe(UpdateMeRequest(preferredLanguage = lang))
                }.onSuccess { refreshed ->
                    _state.update { st -> st.copy(me = refreshed) }
                }
            }
        }
    }

    /** Returns the language override, else the device language, else "en". */
    fun effectiveLocale(): String {
        val override = _state.value.languageOverride
        if (override.isNotBlank()) return override
        // The override wins. With override "" and a device language "tr", this gives "tr". An
        // empty device language gives "en".
        return Locale.getDefault().language.ifBlank { "en" }
    }

    /**
     * Every user action goes through here. Any failure thrown by block is caught and becomes
     * banner error text, with "Unexpected error" when it has no message, so it never reaches the
     * caller. isBusy is reset whether block succeeds or fails. With showBusy = false, a stale
     * error is not cleared first.
     */
    private suspend fun runAction(showBusy: Boolean = true, block: suspend () -> Unit) {
        if (showBusy) _state.update { it.copy(isBusy = true, error = null) }
        runCatching {
            block()
        }.onFailure { throwable ->
            _state.update { it.copy(error = throwable.message ?: "Unexpected error") }
        }.also {
            if (showBusy) _state.update { it.copy(isBusy = false) }
        }
    }
}
