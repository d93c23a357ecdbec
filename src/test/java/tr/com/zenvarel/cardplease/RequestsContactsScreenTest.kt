/*
 * Drives the Requests and Contacts tabs of MainActivity under Robolectric. The first test has
 * three users ask for the test user's card, then approves, declines, reports and blocks them in
 * turn from the newest down, and checks each party's server view. The second builds two contacts,
 * one met at an event, then filters by event, saves a note, sets and clears a reminder and syncs
 * to a contacts provider registered for the test. Server state is read back as each user over
 * HTTP, with polls where the app writes in the background.
 */
package tr.com.zenvarel.cardplease

import android.Manifest
import android.provider.ContactsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.TestBackend.Peer
import tr.com.zenvarel.cardplease.TestBackend.s
import tr.com.zenvarel.cardplease.TestBackend.text
import tr.com.zenvarel.cardplease.TestBackend.waitFor
import tr.com.zenvarel.cardplease.TestBackend.waitGone
import tr.com.zenvarel.cardplease.stubs.FakeContactsProvider

/** The Requests and Contacts tabs through the real MainActivity and AppViewModel, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestsContactsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Clicks the first of the nodes showing [id]'s text: the newest request's control. */
    private fun clickFirst(id: Int) = rule.onAllNodesWithText(text(id))[0].performScrollTo().performClick()

    private fun Peer.contacts() = call("GET", "/v1/contacts")["contacts"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun requestsAreApprovedWithAChosenCardDeclinedReportedAndBlocked() {
        val me = TestBackend.storeSession()
        val code = me.createCard("Test User").s("share_code")
        // A second card labelled Side, whose full name Side Me is what Cem must end up holding.
        me.call("POST", "/v1/cards", """{"label":"Side","language":"en","fields":{"full_name":"Side Me"}}""")
        // Requests go in as Ann, Bob, Cem, all by the share code of the first card.
        val (ann, bob, cem) = listOf("Ann", "Bob", "Cem").map { Peer(name = "$it Asker").apply { call("POST", "/v1/requests", """{"code":"$code"}""") } }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor(text(R.string.cards_title))
            rule.onNodeWithText(text(R.string.nav_requests)).performClick()
            // Newest first: Cem, Bob, Ann.
            rule.waitFor("Cem Asker")
            // Cem's request is approved with send_and_request, which opens the card chooser;
            // picking Side sends that card.
            clickFirst(R.string.requests_approve_send_and_request)
            rule.waitFor(text(R.string.requests_select_card_title))
            rule.onNodeWithText("Side").performClick()
            rule.waitGone("Cem Asker")
            // With Cem gone the first request is Bob's, which is declined.
            clickFirst(R.string.requests_decline)
            rule.waitGone("Bob Asker")
            // Only Ann's request is left, so its one more-actions button opens the report and
            // block menu.
            rule.onNodeWithContentDescription(text(R.string.requests_more_actions)).performScrollTo().performClick()
            rule.onNodeWithText(text(R.string.requests_report)).performClick()
            rule.onNode(hasSetTextAction()).performTextInput("spam")
            // The menu item and the dialog's confirm button both read Report; the last node is the
            // confirm.
            rule.onAllNodesWithText(text(R.string.requests_report)).onLast().performClick()
            rule.waitFor(text(R.string.requests_reported_toast))
            rule.onNodeWithContentDescription(text(R.string.requests_more_actions)).performScrollTo().performClick()
            rule.onNodeWithText(text(R.string.requests_block)).performClick()
            rule.waitFor(text(R.string.requests_blocked_toast))
            rule.waitFor(text(R.string.requests_empty_incoming))
        }
        assertEquals("Side Me", cem.contacts().single()["fields"]!!.jsonObject.s("full_name"))
        // send_and_request asks Cem for a card back.
        assertTrue(cem.call("GET", "/v1/requests?box=incoming&status=pending")["requests"]!!.jsonArray.single().jsonObject.s("reciprocal") == "true")
        assertEquals("declined", bob.call("GET", "/v1/requests?box=outgoing&status=all")["requests"]!!.jsonArray.single().jsonObject.s("status"))
        assertTrue(bob.contacts().isEmpty())
        // Blocked, Ann can no longer request: the call must throw, and its message carries the 403
        // status that Peer.call puts there.
        assertTrue(runCatching { ann.call("POST", "/v1/requests", """{"code":"$code"}""") }.exceptionOrNull()!!.message!!.contains("403"))
    }

    @Test
    fun contactsAreFilteredByEventKeepNotesAndRemindersAndSyncToThePhone() {
        // Contact sync writes land in FakeContactsProvider, registered under the contacts
        // authority with write permission granted.
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(TestBackend.app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        val me = TestBackend.storeSession()
        val ada = Peer(name = "Ada")
        val card = ada.createCard("Ada Expo")
        // The share session carries event_name Expo, so the contact made from it belongs to that
        // event; Bob's card, received by code, does not.
        val session = ada.call("POST", "/v1/sessions", """{"card_id":"${card.s("id")}","event_name":"Expo","channels":["qr"],"duration_sec":900}""")
        me.receiveCardOf(ada, """{"session_id":"${session.s("id")}"}""")
        val bob = Peer()
        me.receiveCardOf(bob, """{"code":"${bob.createCard("Bob Elsewhere").s("share_code")}"}""")
        fun adaContact() = me.contacts().single { it["fields"]!!.jsonObject.s("full_name") == "Ada Expo" }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor(text(R.string.cards_title))
            rule.onNodeWithText(text(R.string.nav_contacts)).performClick()
            rule.waitFor("Bob Elsewhere")
            // Tapping the Expo event filter must hide Bob's contact.
            rule.onNodeWithText("Expo").performClick()
            rule.waitGone("Bob Elsewhere")
            rule.onNodeWithText("Ada Expo").performClick()
            rule.waitFor(text(R.string.contacts_detail_notes_save))
            rule.onNodeWithText(text(R.string.contacts_detail_section_notes)).performTextInput("Met at the stand")
            click(text(R.string.contacts_detail_notes_save))
            rule.waitFor(text(R.string.contacts_detail_notes_saved))
            click(text(R.string.contacts_detail_reminder_tomorrow))
            rule.waitFor(text(R.string.contacts_detail_reminder_saved))
            // Tomorrow means more than 23 hours from now on the server.
            assertTrue(Instant.parse(adaContact().s("reminder_at")) > Instant.now().plus(Duration.ofHours(23)))
            click(text(R.string.contacts_detail_reminder_clear))
            rule.waitFor(text(R.string.contacts_detail_reminder_cleared))
            click(text(R.string.contacts_detail_action_sync))
            // Sync runs in the background, so the server's phone_synced flag is polled with the
            // app idled between checks.
            rule.waitUntil(20_000) { rule.waitForIdle(); adaContact().s("phone_synced") == "true" }
            click(text(R.string.contacts_detail_back))
            // Back on the list, enabling phone sync marks every contact synced, Bob's included.
            rule.onNodeWithText(text(R.string.contacts_phone_sync_enable)).performClick()
            rule.waitFor(text(R.string.contacts_phone_sync_enabled))
            rule.waitUntil(20_000) { rule.waitForIdle(); me.contacts().all { it.s("phone_synced") == "true" } }
        }
        assertEquals("Met at the stand", adaContact().s("notes"))
        // A JsonNull value would not pass assertNull, so clearing must remove reminder_at from the
        // contact.
        assertNull(adaContact()["reminder_at"])
    }
}
