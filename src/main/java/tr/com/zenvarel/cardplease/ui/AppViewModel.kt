/*
 * AppViewModel keeps one AppUiState in a MutableStateFlow and exposes it read-only. Its public
 * methods launch coroutines in viewModelScope, and most of them run their work inside runAction,
 * which sets the busy flag and turns a thrown exception into the error banner. On creation it
 * starts bootstrap, which restores the stored session, loads config, checks the install referrer
 * once and checks the session with getMe. It also collects push events and new FCM tokens. Share
 * codes from links are kept in SessionStore until the user is signed in and past profile setup,
 * and resumePendingDeepLinkIfAny picks them up at that point. The internal store, api and _state
 * fields are shared with the action helpers called from here.
 */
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
import tr.com.zenvarel.cardplease.BuildConfig
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.data.model.UserProfile
import tr.com.zenvarel.cardplease.data.model.UpdateMeRequest
import tr.com.zenvarel.cardplease.data.model.completeProfileSetupAction
import tr.com.zenvarel.cardplease.data.model.createCardAction
import tr.com.zenvarel.cardplease.data.model.createShareSessionAndRefresh
import tr.com.zenvarel.cardplease.data.model.declineContactUpdateAndRefresh
import tr.com.zenvarel.cardplease.data.model.deleteAccountAndClear
import tr.com.zenvarel.cardplease.data.network.ApiException
import tr.com.zenvarel.cardplease.data.network.CardPleaseApi
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService
import tr.com.zenvarel.cardplease.platform.DeepLinkParser
import tr.com.zenvarel.cardplease.platform.PhoneContactsSync
import tr.com.zenvarel.cardplease.platform.PlayReferrerHelper
import tr.com.zenvarel.cardplease.platform.PushEventBus
import java.util.Locale

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The store holds the session tokens, the pending deep-link code, the language override, the
     * phone-sync flag and the install-referrer flag. The same instance is handed to the api and to
     * contactsSync.
     */
    internal val store = SessionStore(application.applicationContext)
    internal val api = CardPleaseApi(BuildConfig.API_BASE_URL, store)

    /** Phone contacts sync helper. */
    val contactsSync = PhoneContactsSync(application.applicationContext, store)

    /**
     * Every change here goes through update with copy, which retries the lambda on contention, so
     * concurrent coroutines that each change different fields keep each other's changes.
     */
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * The notification channels are created synchronously, before the three coroutines start.
     * Bootstrap and the two collectors then run independently of each other.
     */
    init {
        // Create the notification channels at app start.
        CardPleaseMessagingService.ensureNotificationChannels(application.applicationContext)
        viewModelScope.launch { bootstrap() }
        viewModelScope.launch {
            // Every push triggers the same full refresh while signed in.
            PushEventBus.events.collect(PushEventCollector(this@AppViewModel))
        }
        // Forward refreshed FCM tokens to the backend.
        viewModelScope.launch {
            PushEventBus.newTokens.collect(FcmTokenCollector(this@AppViewModel))
        }
    }

    /**
     * This method sets the first real signed-in or signed-out state. Until it finishes,
     * isInitializing keeps whatever value AppUiState starts with.
     */
    private suspend fun bootstrap() {
        val session = store.getSession()
        // The language and sync flags are applied before any network call, so they take effect
        // even when offline.
        _state.update { it.copy(languageOverride = session.languageOverride, phoneSyncEnabled = session.phoneSyncEnabled) }
        // If fetching config fails, the failure is ignored and the state keeps its default config.
        runCatching { api.fetchConfig() }
            .onSuccess { cfg -> _state.update { it.copy(config = cfg) } }

        // Install referrer check runs once per install; a share code found
        // there is kept as a pending deep link.
        if (!session.installReferrerChecked) {
            val referrerCode = PlayReferrerHelper.fetchPendingCodeOnce(getApplication())
            // The check is marked done whether or not a code came back, so a null result is never
            // retried.
            store.markInstallReferrerChecked()
            if (!referrerCode.isNullOrBlank()) {
                store.setPendingDeepLinkCode(referrerCode)
            }
        }

        // A signed-out session ends initialization here, without calling getMe.
        if (!session.isSignedIn) {
            _state.update { it.copy(isSignedIn = false, isInitializing = false, needsProfileSetup = false) }
            return
        }
        runCatching { api.getMe() }
            .onSuccess { me ->
                val needsSetup = session.needsProfileSetup || me.displayName.isBlank()
                _state.update {
                    it.copy(
                        isSignedIn = true,
                        isInitializing = false,
                        needsProfileSetup = needsSetup,
                        defaultCardPhotoUrl = session.onboardingPhotoUrl.ifBlank { null },
                        user = me,
                    )
                }
                refreshAllData()
                syncFcmToken()
                if (!needsSetup) {
                    resumePendingDeepLinkIfAny()
                }
            }
            .onFailure { e ->
                // A network failure or a server error keeps the stored session; only a refused one
                // is cleared.
                if (e !is ApiException || e.statusCode >= 500) {
                    _state.update {
                        it.copy(
                            isSignedIn = true,
                            isInitializing = false,
                            needsProfileSetup = session.needsProfileSetup,
                            defaultCardPhotoUrl = session.onboardingPhotoUrl.ifBlank { null },
                        )
                    }
                    return@onFailure
                }
                // Only an ApiException below 500 reaches this point, so a session the server
                // refused is removed from storage.
                store.clearSession()
                _state.update { it.copy(isSignedIn = false, isInitializing = false, needsProfileSetup = false) }
            }
    }

    /**
     * Error and message act as one banner slot: each setter below clears the other field.
     */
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
        // Input the parser does not recognize is dropped silently here, whereas previewShareCode
        // shows an error for it.
        val code = DeepLinkParser.extractCodeFromInput(rawUrlOrCode) ?: return
        viewModelScope.launch {
            // The signed-in and setup checks read the state at the moment the coroutine runs, not
            // when the link arrived.
            if (_state.value.isSignedIn && !_state.value.needsProfileSetup) {
                previewShareCode(code, channel = "link")
            } else {
                // Stash it. resumePendingDeepLinkIfAny() will pick it up after
                // the user finishes auth + onboarding.
                store.setPendingDeepLinkCode(code)
            }
        }
    }

    internal suspend fun resumePendingDeepLinkIfAny() {
        val saved = store.getSession().pendingDeepLinkCode
        // An empty stored code means nothing is pending.
        if (saved.isBlank()) return
        // The code is cleared before the preview starts, so if the preview fails it is not retried
        // on a later sign-in.
        store.setPendingDeepLinkCode("")
        previewShareCode(saved, channel = "link")
    }

    fun startEmailSignIn(email: String) {
        viewModelScope.launch {
            runAction {
                startEmailSignInAction(email)
            }
        }
    }

    /** "Use a different email" — leave the code step so the user can re-enter. */
    fun resetEmailStep() {
        // Setting emailOtpSentTo to null takes the UI back out of the code-entry step.
        _state.update { it.copy(emailOtpSentTo = null) }
    }

    fun verifyEmailSignIn(email: String, code: String) {
        viewModelScope.launch {
            runAction {
                verifyEmailSignInAction(email, code)
            }
        }
    }

    fun signInWithGoogleToken(idToken: String, displayName: String?) {
        viewModelScope.launch {
            runAction {
                signInWithGoogleTokenAction(idToken, displayName)
            }
        }
    }

    /**
     * The order matters. Tokens and the setup flag are saved first, then the state flips to signed
     * in, so the refreshAllData call below passes its isSignedIn check. The pending link is
     * resumed only when no profile setup is required.
     */
    internal suspend fun onSignedIn(accessToken: String, refreshToken: String, user: UserProfile, requireProfileSetup: Boolean) {
        store.saveTokens(accessToken, refreshToken)
        store.setNeedsProfileSetup(requireProfileSetup)
        _state.update {
            it.copy(
                isSignedIn = true,
                emailOtpSentTo = null,
                user = user,
                needsProfileSetup = requireProfileSetup,
            )
        }
        refreshAllData()
        syncFcmToken()
        if (!requireProfileSetup) {
            resumePendingDeepLinkIfAny()
        }
    }

    fun completeProfileSetup(fullName: String, photoUrl: String?) {
        val clean = fullName.trim()
        // The name is trimmed first, and anything shorter than two characters is ignored without
        // showing an error. For example, " A " becomes "A" (length 1) and the method returns.
        if (clean.length < 2) return
        viewModelScope.launch {
            runAction {
                completeProfileSetupAction(clean, photoUrl)
            }
        }
    }

    /**
     * Fetch the current FCM token and register it with the backend.
     */
    fun syncFcmToken() {
        // runCatching only covers the synchronous call. Only a success listener is attached, so a
        // failed token task is silently ignored.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    // The listener callback is not a coroutine, so registration is launched in
                    // viewModelScope to call the suspend function.
                    viewModelScope.launch { registerFcmToken(token) }
                }
            }
        }
    }

    internal suspend fun registerFcmToken(token: String) {
        // Registration failures are swallowed and the device is always registered with the
        // platform name "android". The same function serves both the initial sync and tokens
        // forwarded by FcmTokenCollector.
        runCatching { api.registerDevice("android", token) }
    }

    fun signOut() {
        viewModelScope.launch {
            runAction {
                signOutAction()
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            runAction {
                deleteAccountAndClear()
            }
        }
    }

    /**
     * Not wrapped in runAction, so no busy flag is set here. The signed-in check runs inside the
     * coroutine, so calls made while signed out do nothing.
     */
    fun refreshAllData(userInitiated: Boolean = false) {
        viewModelScope.launch {
            if (!_state.value.isSignedIn) return@launch
            refreshAllDataAction(userInitiated)
        }
    }

    fun createCard(label: String, language: String, fields: CardFields, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                createCardAction(label, language, fields, onDone)
            }
        }
    }

    /**
     * Redeem a company-card activation code. [verifiedMsg] or [awaitingMsg]
     * is shown depending on whether the card was approved right away.
     */
    fun activateCompanyCard(code: String, verifiedMsg: String, awaitingMsg: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // Not wrapped in runAction here. Note that the helper takes awaitingMsg before
            // verifiedMsg, the reverse of this method's parameter order.
            activateCompanyCardAction(this@AppViewModel, code, onDone, awaitingMsg, verifiedMsg)
        }
    }

    fun updateCard(cardId: String, label: String, language: String, fields: CardFields, notifyHolders: Boolean = true, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                updateCardAction(cardId, label, language, fields, notifyHolders, onDone)
            }
        }
    }

    fun uploadCardPhotoBytes(jpegBytes: ByteArray, onUploaded: (String) -> Unit) {
        viewModelScope.launch {
            runAction {
                // onUploaded gets the returned URL before the message is set. If the upload
                // throws, neither happens and runAction shows the error.
                onUploaded(api.uploadCardPhoto(jpegBytes).photoUrl)
                _state.update { it.copy(message = "Photo uploaded") }
            }
        }
    }

    fun uploadCardPhoto(uri: Uri, onUploaded: (String) -> Unit) {
        viewModelScope.launch {
            runAction {
                uploadCardPhotoFromUri(uri, onUploaded)
            }
        }
    }

    fun deleteCard(cardId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runAction {
                deleteCardAction(cardId, onDone)
            }
        }
    }

    fun rotateShareCode(cardId: String) {
        viewModelScope.launch {
            runAction {
                val updated = api.rotateShareCode(cardId)
                // Only the card whose id matches is replaced. If none matches, the list is left
                // unchanged but the message is still shown.
                _state.update { st -> st.copy(cards = st.cards.map { if (it.id == cardId) updated else it }, message = "Share code rotated") }
            }
        }
    }

    fun notifyCardHolders(cardId: String, formatToast: (Int) -> String) {
        viewModelScope.launch {
            runAction {
                notifyCardHoldersAction(cardId, formatToast)
            }
        }
    }

    fun sendEmailOffer(cardId: String, recipientEmail: String, successMsg: String) {
        viewModelScope.launch {
            runAction {
                sendEmailOfferAction(cardId, recipientEmail, successMsg)
            }
        }
    }

    fun loadCardGrants(cardId: String) {
        viewModelScope.launch {
            // With showBusy false, no busy flag is shown and any existing error is not cleared,
            // but a failure still sets the error.
            runAction(showBusy = false) {
                loadCardGrantsAction(cardId)
            }
        }
    }

    fun revokeGrant(grantId: String, cardId: String) {
        viewModelScope.launch {
            runAction {
                revokeGrantAction(grantId, cardId)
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
                createShareSessionAndRefresh(cardId, eventName, channels, durationSec, radiusM, lat, lon, onDone)
            }
        }
    }

    fun endShareSession(sessionId: String) {
        viewModelScope.launch {
            runAction {
                endShareSessionAction(sessionId)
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
                scanNearbyLocationAction(lat, lon)
            }
        }
    }

    /**
     * Request a card from a share session over the given channel.
     */
    fun requestCardFromSession(sessionId: String, channel: String, successMsg: String) {
        viewModelScope.launch {
            runAction {
                requestCardFromSessionAction(sessionId, channel, successMsg)
            }
        }
    }

    fun selectContactEventFilter(eventName: String?) {
        _state.update { it.copy(selectedContactEvent = eventName) }
    }

    /**
     * The channel defaults to "qr". Both deep-link paths pass "link" instead.
     */
    fun previewShareCode(rawInput: String, channel: String = "qr") {
        val code = DeepLinkParser.extractCodeFromInput(rawInput)
        if (code == null) {
            // Invalid input is reported synchronously, before any coroutine starts.
            showError("Invalid CardPlease link or code")
            return
        }
        viewModelScope.launch {
            runAction {
                previewShareCodeAction(code, channel)
            }
        }
    }

    fun dismissPreview() {
        _state.update { it.copy(pendingPreview = null) }
    }

    fun submitPreviewRequest(successMsg: String) {
        // The preview is captured before the launch, so dismissing it afterwards does not stop the
        // request. With no pending preview, nothing happens.
        val preview = _state.value.pendingPreview ?: return
        viewModelScope.launch {
            runAction {
                submitPreviewRequestAction(preview, successMsg)
            }
        }
    }

    fun approveRequest(requestId: String, mode: String, cardId: String? = null) {
        viewModelScope.launch {
            runAction {
                api.approveRequest(requestId, mode, cardId)
                // After approving, the request lists and contacts are reloaded so the approved
                // request moves out of the pending list.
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
        // An empty id list returns early without any API call.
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
            // Unlike reportUser, this is not wrapped in runAction here.
            blockUserAction(this@AppViewModel, blockedUserId, toastMsg)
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
     * The three calls run one after another, and the state is written once, only after all of them
     * succeed. A failure leaves all three lists as they were and the exception reaches the
     * caller's runAction. Incoming requests are filtered to "pending", outgoing requests to "all".
     */
    internal suspend fun refreshRequestsAndContacts() {
        val inbound = api.listRequests("incoming", "pending").requests
        val sent = api.listRequests("outgoing", "all").requests
        val contacts = api.listContacts().contacts
        _state.update { it.copy(incomingRequests = inbound, outgoingRequests = sent, contacts = contacts) }
    }

    // ===== Contact detail =====

    fun openContactDetail(grantId: String) {
        viewModelScope.launch {
            runAction {
                val detail = api.getContact(grantId)
                _state.update { it.copy(activeContactDetail = detail) }
            }
        }
    }

    fun closeContactDetail() {
        _state.update { it.copy(activeContactDetail = null) }
    }

    fun saveContactNotesAndReminder(grantId: String, notes: String, reminderAt: String?, clearReminder: Boolean, savedToast: String) {
        viewModelScope.launch {
            runAction {
                saveContactNotesAndReminderAction(grantId, notes, clearReminder, reminderAt, savedToast)
            }
        }
    }

    fun acceptContactUpdate(grantId: String) {
        viewModelScope.launch {
            // This is not wrapped in runAction here, in contrast to declineContactUpdate below.
            acceptContactUpdateAction(this@AppViewModel, grantId)
        }
    }

    fun declineContactUpdate(grantId: String) {
        viewModelScope.launch {
            runAction {
                declineContactUpdateAndRefresh(grantId)
            }
        }
    }

    // ===== Phone Contacts sync =====

    fun setPhoneSyncEnabled(enabled: Boolean) {
        viewModelScope.launch {
            store.setPhoneSyncEnabled(enabled)
            _state.update { it.copy(phoneSyncEnabled = enabled) }
            // Enabling sync with write permission copies every contact to the phone. Disabling it
            // only records the flag and removes nothing from the phone.
            if (enabled && contactsSync.hasWritePermission()) syncAllContactsToPhone()
        }
    }

    /** Saves a single contact to the phone's contacts. */
    fun syncSingleContactToPhone(contact: ContactSummary) {
        viewModelScope.launch {
            runAction {
                syncSingleContactToPhoneAction(contact)
            }
        }
    }

    /**
     * The loop works on the contact list as it was when the sync began. A contact is marked as
     * phone-synced on the server only when its upsert succeeded and it was not already marked, and
     * failures of that marking call are swallowed.
     */
    private suspend fun syncAllContactsToPhone() {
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
            // A blank lang clears the local override, but the server locale is then left
            // unchanged. The user profile is refreshed only on success.
            if (_state.value.isSignedIn && lang.isNotBlank()) {
                runCatching {
                    api.updateMe(UpdateMeRequest(locale = lang))
                }.onSuccess { refreshed ->
                    _state.update { st -> st.copy(user = refreshed) }
                }
            }
        }
    }

    /** Returns the language override, else the device language, else "en". */
    fun effectiveLocale(): String {
        val override = _state.value.languageOverride
        if (override.isNotBlank()) return override
        // The device language is used as the fallback, and "en" is used if even that is blank.
        return Locale.getDefault().language.ifBlank { "en" }
    }

    /**
     * Busy is set and the previous error is cleared before the block runs. Any exception from the
     * block becomes the error banner, using its message or "Unexpected error" when the message is
     * null. The message field is not cleared here.
     */
    internal suspend fun runAction(showBusy: Boolean = true, block: suspend () -> Unit) {
        if (showBusy) _state.update { it.copy(isBusy = true, error = null) }
        runCatching {
            block()
        }.onFailure { throwable ->
            _state.update { it.copy(error = throwable.message ?: "Unexpected error") }
        }.also {
            // also runs after both success and failure, so the busy flag is always reset when it
            // was set.
            if (showBusy) _state.update { it.copy(isBusy = false) }
        }
    }
}
