/*
 * Drives sign-in, profile setup and a contact's pending update through MainActivity under
 * Robolectric. Tests set the starting point in SessionStore before launch: no session, a session
 * without a name, or a full one with cards and a contact. They work the screens by resource text,
 * and afterwards read the result from SessionStore or the server over HTTP.
 */
package tr.com.zenvarel.cardplease

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.TestBackend.text
import tr.com.zenvarel.cardplease.TestBackend.waitFor
import tr.com.zenvarel.cardplease.TestBackend.waitGone
import tr.com.zenvarel.cardplease.data.local.SessionStore

/** Sign-in, profile setup and the contact detail's pending update through the real MainActivity and AppViewModel, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Short forms of the shared waits, each polling up to 20 seconds over the unmerged tree.
     */
    private fun waitFor(text: String) = rule.waitFor(text)

    private fun waitGone(text: String) = rule.waitGone(text)

    @Test
    fun emailSignInOfANewUserLeadsToProfileSetup() {
        // Reading stub starts the backend lazily; nothing else here touches it before the app's
        // first call.
        TestBackend.stub
        // Clearing the stored session makes the app open at sign-in.
        runBlocking { SessionStore(TestBackend.app).clearSession() }
        // A unique address keeps this new user apart from those of other tests on the same running
        // backend.
        val email = TestBackend.uniqueEmail("new")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(text(R.string.auth_email_label))
            rule.onNodeWithText(text(R.string.auth_email_label)).performTextInput(email)
            rule.onNodeWithText(text(R.string.auth_send_code)).performClick()
            waitFor(text(R.string.auth_code_label))
            // The way back returns to the address step.
            rule.onNodeWithText(text(R.string.auth_change_email)).performClick()
            waitFor(text(R.string.auth_send_code))
            // The code is sent a second time, and lastEmailCode returns the latest one the backend
            // recorded for the address.
            rule.onNodeWithText(text(R.string.auth_send_code)).performClick()
            waitFor(text(R.string.auth_code_label))
            rule.onNodeWithText(text(R.string.auth_code_label)).performTextInput(TestBackend.stub.lastEmailCode(email)!!)
            rule.onNodeWithText(text(R.string.auth_verify_sign_in)).performClick()
            // A new user with no profile is taken to profile setup, and the session is saved as
            // signed in.
            waitFor(text(R.string.profile_setup_title))
        }
        assertTrue(runBlocking { SessionStore(TestBackend.app).getSession().isSignedIn })
    }

    @Test
    fun profileSetupSavesTheNameAndACroppedUploadedPhoto() {
        // An empty display name makes the app open at profile setup.
        val me = TestBackend.storeSession(name = "")
        val picture = File(TestBackend.app.cacheDir, "pick.png")
        // A solid red 300×200 PNG serves as the picked image.
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(text(R.string.profile_setup_title))
            rule.onNodeWithContentDescription(text(R.string.profile_setup_add_photo)).performClick()
            waitFor(text(R.string.cards_photo_gallery))
            rule.onNodeWithText(text(R.string.cards_photo_gallery)).performClick()
            rule.waitForIdle()
            // The gallery option must start a GET_CONTENT picker; answering it with the file URI
            // hands the picture to the cropper.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                val started = shadow.nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
                shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            waitFor(text(R.string.cards_crop_use))
            rule.waitUntil(20_000) { runCatching { rule.onNodeWithText(text(R.string.cards_crop_use)).assertIsEnabled() }.isSuccess }
            rule.onNodeWithText(text(R.string.cards_crop_use)).performClick()
            // The crop screen closes once its result is taken.
            waitGone(text(R.string.cards_crop_title))
            rule.onNodeWithText(text(R.string.cards_full_name_field)).performTextInput("Ada Lovelace")
            // The button waits for the upload, which sets the busy flag.
            rule.waitUntil(20_000) { runCatching { rule.onNodeWithText(text(R.string.profile_setup_continue)).assertIsEnabled() }.isSuccess }
            rule.onNodeWithText(text(R.string.profile_setup_continue)).performClick()
            waitFor(text(R.string.cards_title))
        }
        assertEquals("Ada Lovelace", me.call("GET", "/v1/me")["display_name"]!!.jsonPrimitive.content)
        // The uploaded photo's URL is kept locally as the onboarding photo, the one a new card
        // starts with.
        val photoUrl = runBlocking { SessionStore(TestBackend.app).getSession().onboardingPhotoUrl }
        val photo = URL(photoUrl).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The crop turns the 300×200 picture into a 512×512 square.
        assertEquals(512, photo.width)
        assertEquals(512, photo.height)
    }

    @Test
    fun homeListsCardAndContactAndAcceptsAPendingUpdate() {
        val me = TestBackend.storeSession(name = "Test User")
        me.createCard("Cara Cardholder")
        val owner = TestBackend.Peer(name = "Owner")
        val cardId = owner.createCard("Ada Owner")["id"]!!.jsonPrimitive.content
        // The owner offers the card by email to the test user, who accepts it, so the contact
        // holds version 1.
        val offer = owner.call("POST", "/v1/links/email", """{"card_id":"$cardId","recipient_email":"${me.email}"}""")
        me.call("POST", "/v1/offers/${offer["id"]!!.jsonPrimitive.content}/accept")
        // Patching with notify_holders makes version 2 a pending update for the holder.
        owner.call("PATCH", "/v1/cards/$cardId", """{"fields":{"full_name":"Ada Owner","company":"NewCo"},"notify_holders":true}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Cara Cardholder")
            rule.onNodeWithText(text(R.string.nav_contacts)).performClick()
            waitFor("Ada Owner")
            rule.onNodeWithText("Ada Owner").performClick()
            waitFor(text(R.string.contacts_accept_update))
            rule.onNodeWithText(text(R.string.contacts_accept_update)).performScrollTo().performClick()
            waitGone(text(R.string.contacts_accept_update))
        }
        val contact = me.call("GET", "/v1/contacts")["contacts"]!!.jsonArray.single().jsonObject
        // Accepting in the app moves the contact to version 2 with the new company.
        assertEquals(2, contact["accepted_version_no"]!!.jsonPrimitive.content.toInt())
        assertEquals("NewCo", contact["fields"]!!.jsonObject["company"]!!.jsonPrimitive.content)
    }
}
