/*
 * Drives the Cards tab of MainActivity under Robolectric and checks the results on the server
 * through the test user's own HTTP calls. Each test first stores a signed-in session, often seeds
 * cards or a second user, then launches the activity. It works the screens by the text of string
 * resources and waits with 20-second polls, since backend calls finish asynchronously. After the
 * scenario closes, the assertions read the user's cards back over HTTP, where card() demands
 * exactly one card.
 */
package tr.com.zenvarel.cardplease

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.TestBackend.Peer
import tr.com.zenvarel.cardplease.TestBackend.app
import tr.com.zenvarel.cardplease.TestBackend.s
import tr.com.zenvarel.cardplease.TestBackend.text
import tr.com.zenvarel.cardplease.TestBackend.waitFor
import tr.com.zenvarel.cardplease.TestBackend.waitGone
import tr.com.zenvarel.cardplease.data.local.SessionStore

/** The Cards tab (list, editor, share, holders, company code, delete) through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardsScreenTest {
    /**
     * An empty rule starts no activity; each test launches MainActivity itself so that session,
     * location and stored photo are set up first.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Formats the string resource with args and clicks the one node showing it; onNodeWithText
     * fails if none or more than one node matches.
     */
    private fun click(id: Int, vararg args: Any) = rule.onNodeWithText(text(id, *args)).performClick()

    private fun type(id: Int, value: String) = rule.onNodeWithText(text(id)).performTextInput(value)

    /** Types into an editor field, scrolled into view. */
    private fun fill(id: Int, value: String) = rule.onNodeWithText(text(id)).performScrollTo().performTextInput(value)

    /** Clicks the button of the open dialog that reads [id] (the list below may show the same text). */
    private fun confirm(id: Int) = rule.onNode(hasText(text(id)) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Polls up to 20 seconds, with runCatching turning the failing enabled assertion into false,
     * then clicks; used for the crop and save buttons, which may still be disabled when reached.
     */
    private fun clickWhenEnabled(id: Int) {
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText(text(id)).assertIsEnabled() }.isSuccess }
        click(id)
    }

    /**
     * single() throws unless the server lists exactly one card, so a test that calls this must end
     * with one card.
     */
    private fun Peer.card(): JsonObject = call("GET", "/v1/cards")["cards"]!!.jsonArray.single().jsonObject

    @Test
    fun aCardMadeInTheEditorStartsWithTheSetupPhotoAndIsListed() {
        val me = TestBackend.storeSession()
        val photo = BuildConfig.API_BASE_URL + "/v1/media/photos/setup.jpg"
        // The stored set-up photo URL is what the assertion below expects as the new card's
        // photo_url.
        runBlocking { SessionStore(app).setOnboardingPhotoUrl(photo) }
        // The last known location 41.0, 29.0 is what the current-location button fills in; its
        // latitude comes back as the text 41.0.
        TestBackend.approximateLocation(41.0, 29.0)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor(text(R.string.cards_empty_title))
            click(R.string.cards_add_personal)
            fill(R.string.cards_full_name_field, "Ada Editor")
            rule.onNodeWithText(text(R.string.cards_location_use_current)).performScrollTo().performClick()
            fill(R.string.cards_location_label_hint, "Office")
            rule.onNodeWithText(text(R.string.cards_add_field)).performScrollTo().performClick()
            // Searching DEP must leave Department and filter out Birthday, so the picker matches
            // part of a name regardless of case.
            rule.onNodeWithText(text(R.string.cards_field_picker_search)).performTextInput("DEP")
            rule.onAllNodesWithText("Birthday").assertCountEquals(0)
            rule.onNodeWithText("Department").performClick()
            rule.onNodeWithText("Department").performScrollTo().performTextInput("R&D")
            click(R.string.cards_create)
            rule.waitFor("Ada Editor")
        }
        val fields = me.card()["fields"]!!.jsonObject
        assertEquals(photo, fields.s("photo_url"))
        assertEquals("R&D", fields.s("catalog_fields", "department"))
        assertEquals("Office", fields.s("location", "label"))
        assertEquals("41.0", fields.s("location", "latitude"))
    }

    /**
     * Two saves and a revoke: a silent publish leaves the holder without a pending update until
     * Notify is pressed, a notifying publish clears the unnotified banner, and revoking from the
     * share dialog drops the holder count from 1 to 0.
     */
    @Test
    fun anEditIsPublishedQuietlyOrWithANoticeAndHoldersAreRevoked() {
        val me = TestBackend.storeSession()
        val card = me.createCard("Ed Holder")
        val peer = Peer()
        // The peer becomes the one holder of the card by requesting it with its share code over
        // the QR channel, which the owner approves.
        peer.receiveCardOf(me, """{"code":"${card.s("share_code")}","channel":"qr"}""")
        fun pending() = peer.call("GET", "/v1/contacts")["contacts"]!!.jsonArray.single().jsonObject.s("has_pending_update")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitFor("Ed Holder")
            click(R.string.cards_edit)
            click(R.string.cards_add_photo)
            click(R.string.cards_photo_gallery)
            rule.waitForIdle()
            val picture = File(app.cacheDir, "pick.png")
            picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Robolectric records the picker launched for a result; answering it with the file URI
            // feeds the picture to the cropper.
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            clickWhenEnabled(R.string.cards_crop_use)
            rule.waitFor(text(R.string.cards_change_photo))
            fill(R.string.cards_job_title_field, "CTO")
            clickWhenEnabled(R.string.cards_save)
            // Publishing silently leaves has_pending_update false for the holder and shows the
            // unnotified-changes banner; Notify then sets it true and the toast counts 1 holder.
            click(R.string.cards_publish_silent)
            rule.waitFor(text(R.string.cards_unnotified_changes))
            assertEquals("false", pending())
            click(R.string.cards_notify_holders)
            rule.waitFor(text(R.string.cards_notified_toast, 1))
            assertEquals("true", pending())

            click(R.string.cards_edit)
            rule.onNodeWithText(text(R.string.cards_job_title_field)).performTextReplacement("CEO")
            click(R.string.cards_save)
            click(R.string.cards_publish_notify)
            // The subtitle joins the job title with the company that createCard sets by default.
            rule.waitFor("CEO · Acme")
            rule.onAllNodesWithText(text(R.string.cards_unnotified_changes)).assertCountEquals(0)

            click(R.string.cards_share_link)
            rule.waitFor(text(R.string.cards_holders_count, 1))
            click(R.string.contacts_revoke)
            // The confirmation names the holder by the default Peer display name; the second click
            // on the revoke text confirms it.
            rule.waitFor(text(R.string.contacts_revoke_confirm, "Peer Person"))
            click(R.string.contacts_revoke)
            rule.waitFor(text(R.string.cards_holders_count, 0))
        }
        val edited = me.card()
        // One version per save: creation is 1, the silent edit 2 and the notifying edit 3, the
        // last one sent to holders.
        assertEquals("3", edited.s("last_notified_version_no"))
        val photo = URL(edited.s("fields", "photo_url")).readBytes()
        // The uploaded photo is 512 pixels wide although the picked image is 300 wide, so the crop
        // output is scaled to that size.
        assertEquals(512, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)
    }

    @Test
    fun aCompanyCodeAddsACardWhoseCompanyFieldIsLocked() {
        // A card of the user's own: once it shows, the start-up refresh has landed and can't replace the list any more.
        TestBackend.storeSession().createCard("Own Card")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor("Own Card")
            click(R.string.cards_add_company)
            type(R.string.cards_activation_code_label, " ZENVAREL-2025 ")
            click(R.string.cards_activate_cta)
            rule.waitFor(text(R.string.cards_company_awaiting_toast))
            rule.waitGone(text(R.string.cards_add_company_title))
            // Scrolls the list until a node reading ZENVAREL is composed, so the company card
            // exists in the tree.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("ZENVAREL"))
            // The last Edit button belongs to the company card, which the list shows after the own
            // card.
            rule.onAllNodesWithText(text(R.string.cards_edit)).onLast().performScrollTo().performClick()
            rule.waitFor(text(R.string.cards_company_locked_note))
            rule.onNodeWithText(text(R.string.cards_company_field)).assertIsNotEnabled()
        }
    }

    @Test
    fun aCardIsSharedByCodeAndEMailAndDeletedAfterAsking() {
        val me = TestBackend.storeSession()
        val code = me.createCard("Del Card").s("share_code")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor("Del Card")
            click(R.string.cards_share_link)
            rule.waitFor(code)
            // Rotating gives a new share code; the poll idles the app between checks until the
            // server's code differs, then the dialog must show the new one.
            click(R.string.cards_rotate_code)
            rule.waitUntil(20_000) { rule.waitForIdle(); me.card().s("share_code") != code }
            rule.waitFor(me.card().s("share_code"))
            confirm(R.string.action_close)
            click(R.string.cards_email_offer)
            type(R.string.cards_email_offer_hint, " friend@example.test ")
            click(R.string.cards_email_offer_send)
            rule.waitFor(text(R.string.cards_email_offer_sent))
            click(R.string.cards_delete)
            rule.waitFor(text(R.string.cards_delete_confirm))
            // The list's Delete button carries the same text, so the confirmation is clicked
            // inside the dialog.
            confirm(R.string.cards_delete)
            rule.waitFor(text(R.string.cards_empty_title))
        }
        assertEquals(0, me.call("GET", "/v1/cards")["cards"]!!.jsonArray.size)
    }
}
