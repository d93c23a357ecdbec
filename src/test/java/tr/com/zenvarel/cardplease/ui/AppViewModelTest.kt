/*
 * Drives the real AppViewModel against the BackendStub through the shared TestBackend. Peer
 * objects act as other users or as the test's own user. Each VM call is asynchronous, so
 * assertions wait with await, which takes a predicate over the VM's state and returns the first
 * state that meets it. Only flags that the VM is expected to set synchronously, such as isBusy or
 * isRefreshing right after a call, are read directly from state.value. Every test either clears
 * the stored session or makes a new one through signedIn, because the SessionStore lives on the
 * shared app.
 */
package tr.com.zenvarel.cardplease.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.TestBackend
import tr.com.zenvarel.cardplease.TestBackend.Peer
import tr.com.zenvarel.cardplease.TestBackend.await
import tr.com.zenvarel.cardplease.TestBackend.s
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.platform.IncomingPushEvent
import tr.com.zenvarel.cardplease.platform.PushEventBus
import tr.com.zenvarel.cardplease.ui.screens.requestGoogleIdToken
import java.io.File
import java.net.URL

/** The AppViewModel's jobs (start, sign-in, cards, sessions, previews, requests, contacts, settings) through the real VM against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = TestBackend.app
    /**
     * Reads TestBackend.stub once before any VM is built; the value itself is discarded.
     */
    private val store = SessionStore(app).also { TestBackend.stub }

    /** A stored session whose user owns one card, and a VM started on it once its start-up refresh is in. */
    private fun signedIn(): Pair<AppViewModel, Peer> {
        val me = TestBackend.storeSession()
        me.createCard("Test User")
        // A non-empty card list means the VM's start-up refresh has loaded the user's single card.
        return AppViewModel(app).apply { await { it.cards.isNotEmpty() } } to me
    }

    @Test
    fun startRestoresTheSessionConsumesAStoredLinkAndRefreshesOnPush() {
        // The stub knows no "stale" access or refresh token, so both the call and the refresh
        // fail. The VM is expected to end signed out with the stored access token cleared.
        runBlocking { store.saveTokens("stale", "stale") }
        val dropped = AppViewModel(app).await { !it.isInitializing }
        assertFalse(dropped.isSignedIn)
        assertEquals("", runBlocking { store.getSession() }.accessToken)

        val me = TestBackend.storeSession()
        me.createCard("Test User")
        // With the backend down, a valid stored session must still start signed in. finally
        // restarts the stub so later steps and tests can reach it.
        TestBackend.stub.stop()
        try {
            assertTrue(AppViewModel(app).await { !it.isInitializing }.isSignedIn)
        } finally {
            TestBackend.stub.start()
        }
        assertEquals(me.token, runBlocking { store.getSession() }.accessToken)
        // The stored link code is expected to be consumed during start-up, and
        // installReferrerChecked to become true.
        runBlocking { store.setPendingDeepLinkCode("ABCD2345") }
        val vm = AppViewModel(app)
        val s = vm.await { it.cards.isNotEmpty() }
        assertTrue(s.isSignedIn)
        assertEquals(me.userId, s.user?.id)
        assertTrue(s.config.fieldCatalog.isNotEmpty())
        vm.await { runBlocking { store.getSession() }.run { pendingDeepLinkCode.isEmpty() && installReferrerChecked } }

        // A new peer asks for the user's card by share code. The push event alone must then make
        // the VM reload its incoming requests.
        Peer().call("POST", "/v1/requests", """{"code":"${s.cards.single().shareCode}"}""")
        PushEventBus.emitEvent(IncomingPushEvent("request_received", 1, false))
        vm.await { it.incomingRequests.size == 1 }
    }

    @Test
    fun emailSignInOfANewUserLeadsToProfileSetupAndAFailureBecomesTheBanner() {
        runBlocking { store.clearSession() }
        val vm = AppViewModel(app).apply { await { !it.isInitializing } }
        val email = TestBackend.uniqueEmail()
        // The spaces around the e-mail are expected to be trimmed in emailOtpSentTo.
        vm.startEmailSignIn(" $email ")
        vm.await { it.emailOtpSentTo == email }
        vm.resetEmailStep()
        assertNull(vm.state.value.emailOtpSentTo)

        vm.verifyEmailSignIn(email, "wrong")
        // isBusy is read right after the call without waiting, so the VM must set it before
        // starting the request.
        assertTrue(vm.state.value.isBusy)
        var s = vm.await { it.error != null }
        assertFalse(s.isBusy)
        assertFalse(s.isSignedIn)

        // The wrong attempt did not consume the code: the stub only expires a code after a match.
        // The stub also trims the submitted code.
        vm.verifyEmailSignIn(email, " ${TestBackend.stub.lastEmailCode(email)} ")
        s = vm.await { it.isSignedIn }
        // The stub marks a first sign-in as is_new_user, which the VM is expected to turn into
        // needsProfileSetup, both in state and in the stored session.
        assertTrue(s.needsProfileSetup)
        assertNull(s.error)
        val stored = runBlocking { store.getSession() }
        assertTrue(stored.needsProfileSetup && stored.accessToken.isNotBlank())
    }

    @Test
    fun googleSignInReportsTheMissingServiceAndSignsInWithAToken() {
        runBlocking { store.clearSession() }
        val vm = AppViewModel(app).apply { await { !it.isInitializing } }
        runBlocking { requestGoogleIdToken(app, vm::signInWithGoogleToken, vm::showError, "not configured") }
        assertNotNull(vm.state.value.error)
        assertFalse(vm.state.value.isSignedIn)

        // The stub takes the id token itself as the account key, so nanoTime makes a fresh
        // account. With a name given, no profile setup is expected.
        vm.signInWithGoogleToken("google-subject-${System.nanoTime()}", "Ada Lovelace")
        val s = vm.await { it.isSignedIn }
        assertEquals("Ada Lovelace", s.user?.displayName)
        assertFalse(s.needsProfileSetup)
    }

    @Test
    fun profileSetupIgnoresAShortNameAndKeepsThePhotoAsTheDefaultCardPhoto() {
        runBlocking { store.clearSession() }
        val vm = AppViewModel(app).apply { await { !it.isInitializing } }
        val email = TestBackend.uniqueEmail()
        vm.startEmailSignIn(email)
        vm.await { it.emailOtpSentTo != null }
        vm.verifyEmailSignIn(email, TestBackend.stub.lastEmailCode(email)!!)
        vm.await { it.needsProfileSetup }

        // " A " is expected to be rejected before any request, so isBusy stays false.
        vm.completeProfileSetup(" A ", null)
        assertFalse(vm.state.value.isBusy)
        vm.completeProfileSetup(" Ada Lovelace ", " http://photos.test/p.jpg ")
        val s = vm.await { !it.needsProfileSetup }
        assertEquals("Ada Lovelace", s.user?.displayName)
        assertEquals("http://photos.test/p.jpg", s.defaultCardPhotoUrl)
        val stored = runBlocking { store.getSession() }
        assertFalse(stored.needsProfileSetup)
        assertEquals("http://photos.test/p.jpg", stored.onboardingPhotoUrl)
    }

    @Test
    fun aPickedPhotoIsUploadedAsADownscaledJpegAndBytesAsGiven() {
        val (vm, _) = signedIn()
        val file = File(app.cacheDir, "pick.png")
        // A 1024x256 PNG must reach the server as a JPEG 512 pixels wide. 0xFF is the first byte
        // of a JPEG start-of-image marker.
        file.outputStream().use { Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        var url: String? = null
        vm.uploadCardPhoto(Uri.fromFile(file)) { url = it }
        vm.await { url != null }
        // The returned URL is the stub's GET /v1/media/photos path, which serves the stored bytes
        // back.
        val jpeg = URL(url).readBytes()
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(512, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)

        url = null
        vm.uploadCardPhotoBytes(jpeg) { url = it }
        assertEquals("Photo uploaded", vm.await { url != null && !it.isBusy }.message)
        // Raw bytes must be stored unchanged, with no re-encoding or scaling.
        assertTrue(jpeg.contentEquals(URL(url).readBytes()))
    }

    @Test
    fun aPreviewIsRequestedOrItsOfferAcceptedAndNothingIsSentWithoutOne() {
        val (vm, me) = signedIn()
        // No preview is pending, so the submit must start nothing.
        vm.submitPreviewRequest("nothing")
        assertFalse(vm.state.value.isBusy)

        val peer = Peer()
        val card = peer.createCard("Peer Card")
        // The code as previewShareCode hands it on once parsed (the parser's own pattern is hidden).
        runBlocking { vm.previewShareCodeAction(card.s("share_code"), "qr") }
        assertEquals("Peer Card", vm.state.value.pendingPreview?.preview?.preview?.displayName)
        vm.submitPreviewRequest("requested")
        var s = vm.await { it.message == "requested" }
        assertNull(s.pendingPreview)
        assertEquals("qr", s.outgoingRequests.single().channel)
        assertTrue(s.incomingRequests.isEmpty())

        // The stub gives an e-mail offer an id drawn from the share-code pool. Its link preview
        // falls through cards and sessions to offers and answers kind "email_offer".
        val offer = peer.call("POST", "/v1/links/email", """{"card_id":"${card.s("id")}","recipient_email":"${me.email}"}""")
        runBlocking { vm.previewShareCodeAction(offer.s("id"), "link") }
        assertEquals("email_offer", vm.state.value.pendingPreview?.preview?.kind)
        vm.submitPreviewRequest("accepted")
        vm.await { it.message == "accepted" }
        // Accepting the offer makes a grant, which the server lists as the user's one contact.
        assertEquals(1, me.call("GET", "/v1/contacts")["contacts"]!!.jsonArray.size)
    }

    @Test
    fun requestsAreBulkApprovedButAnEmptySelectionCallsNothing() {
        val (vm, _) = signedIn()
        val code = vm.state.value.cards.single().shareCode
        repeat(2) { Peer().call("POST", "/v1/requests", """{"code":"$code"}""") }
        vm.refreshAllData(userInitiated = true)
        // A user-initiated refresh sets isRefreshing before returning.
        assertTrue(vm.state.value.isRefreshing)
        val ids = vm.await { it.incomingRequests.size == 2 && !it.isRefreshing }.incomingRequests.map { it.id }

        // An empty selection must not call the server at all, so isBusy stays false.
        vm.bulkApprove(emptyList())
        assertFalse(vm.state.value.isBusy)
        vm.bulkApprove(ids.take(1))
        vm.await { it.incomingRequests.size == 1 }
    }

    @Test
    fun contactsRefuseAPendingUpdate() {
        val (vm, me) = signedIn()
        val peer = Peer()
        val card = peer.createCard("Grace Hopper")
        me.receiveCardOf(peer, """{"code":"${card.s("share_code")}","channel":"qr"}""")
        // notify_holders makes the stub store version 2 as the notified version, above the grant's
        // accepted version 1, so the contact gets a pending update.
        peer.call("PATCH", "/v1/cards/${card.s("id")}", """{"fields":{"full_name":"Amazing Grace"},"notify_holders":true}""")
        vm.refreshAllData()
        val grantId = vm.await { it.contacts.isNotEmpty() }.contacts.single().grantId
        vm.openContactDetail(grantId)
        vm.await { it.activeContactDetail?.pendingUpdate != null }
        // The stub records the declined version number, so the update stops pending while the
        // accepted version 1 still shows "Grace Hopper".
        vm.declineContactUpdate(grantId)
        val s = vm.await { it.activeContactDetail?.pendingUpdate == null }
        assertEquals("Grace Hopper", s.activeContactDetail?.contact?.fields?.fullName)
    }

    @Test
    fun phoneSyncWritesNothingWithoutThePermission() {
        val (vm, me) = signedIn()
        me.receiveCardOf(Peer())
        vm.refreshAllData()
        val contact = vm.await { it.contacts.isNotEmpty() }.contacts.single()
        // Permission is denied only after the contact is loaded. Enabling sync must still be
        // saved, but syncing one contact must end in an error with phoneSynced left false.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        vm.setPhoneSyncEnabled(true)
        vm.await { it.phoneSyncEnabled }
        assertTrue(runBlocking { store.getSession() }.phoneSyncEnabled)
        vm.syncSingleContactToPhone(contact)
        assertFalse(vm.await { it.error != null }.contacts.single().phoneSynced)
    }

    @Test
    fun aBlankLanguageFallsBackToTheDeviceAndTheAccountIsDeleted() {
        val (vm, user) = signedIn()
        vm.setLanguageOverride("tr")
        vm.await { it.user?.locale == "tr" }
        assertEquals("tr", vm.effectiveLocale())
        // With a blank override, the locale falls back to the device language, or "en" when that
        // is blank. The server keeps "tr", since the stub ignores a blank locale in PATCH /v1/me.
        vm.setLanguageOverride("")
        vm.await { it.languageOverride == "" }
        assertEquals(java.util.Locale.getDefault().language.ifBlank { "en" }, vm.effectiveLocale())
        assertEquals("tr", user.call("GET", "/v1/me").s("locale"))

        // The stub deletes the user and every token. Signing in again with the same e-mail
        // therefore yields a new user id.
        vm.deleteAccount()
        vm.await { !it.isSignedIn }
        assertEquals("", runBlocking { store.getSession() }.accessToken)
        assertNotEquals(user.userId, Peer(user.email).userId)
    }
}
