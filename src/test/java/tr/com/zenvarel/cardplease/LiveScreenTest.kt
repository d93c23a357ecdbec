/*
 * Drives the Live tab of MainActivity under Robolectric. openLive grants coarse location at given
 * coordinates, launches the activity and switches tabs; each test then starts a session, scans for
 * a nearby one or types a code. The server is checked over HTTP where the screen shows too little.
 */
package tr.com.zenvarel.cardplease

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.zenvarel.cardplease.TestBackend.text
import tr.com.zenvarel.cardplease.TestBackend.waitFor
import tr.com.zenvarel.cardplease.TestBackend.waitGone

/** The Live tab's share sessions, nearby scan and typed code through the real MainActivity and AppViewModel, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Scrolls first, since Live controls may lie outside the visible area.
     */
    private fun click(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()

    /** Grants approximate location only, sets the last known network location and opens the Live tab. */
    private fun openLive(lat: Double, lon: Double, block: () -> Unit) {
        TestBackend.approximateLocation(lat, lon)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The Cards title shows once the signed-in home is up, so the tab bar exists before
            // the Live tab is clicked.
            rule.waitFor(text(R.string.cards_title))
            rule.onNodeWithText(text(R.string.nav_live)).performClick()
            rule.waitFor(text(R.string.sessions_title))
            block()
        }
    }

    @Test
    fun aLocationSessionStartsShowsItsStatisticsAndStops() {
        val me = TestBackend.storeSession()
        me.createCard("Test User")
        openLive(41.0, 29.0) {
            rule.waitFor(text(R.string.sessions_start_button))
            // Choosing location adds to the QR channel already selected, so the session lists
            // both, with the default 50-metre radius.
            click(R.string.sessions_channel_location)
            click(R.string.sessions_start_button)
            rule.waitFor(text(R.string.sessions_active_badge))
            val session = me.call("GET", "/v1/sessions")["sessions"]!!.jsonArray.single().jsonObject
            assertEquals("""["qr","location"]""", session["channels"].toString())
            assertEquals("50", session["radius_m"]!!.jsonPrimitive.content)
            click(R.string.sessions_view_stats)
            rule.waitFor(text(R.string.sessions_stat_views, 0))
            // The statistics dialog must be closed before stopping, because ending the session
            // opens it again.
            rule.onNodeWithText(text(R.string.action_close)).performClick()
            rule.waitGone(text(R.string.sessions_stats_title))
            click(R.string.sessions_stop_button)
            rule.waitFor(text(R.string.sessions_ended_badge))
            // Ending a session shows its final statistics.
            rule.waitFor(text(R.string.sessions_stats_title))
        }
    }

    @Test
    fun aNearbyScanFindsAnotherUsersSessionAndRequestsItsCard() {
        TestBackend.storeSession()
        val peer = TestBackend.Peer()
        val card = peer.createCard("Near Person")["id"]!!.jsonPrimitive.content
        // The peer's location session has a 100 m radius at 41.0, 29.0; the test user stands at
        // 41.0001, about 11 m north, so inside it.
        peer.call("POST", "/v1/sessions", """{"card_id":"$card","channels":["location"],"duration_sec":900,"radius_m":100,"lat":41.0,"lon":29.0}""")
        openLive(41.0001, 29.0) {
            click(R.string.sessions_tab_nearby)
            click(R.string.nearby_location_scan)
            rule.waitFor("Near Person")
            click(R.string.preview_request_card)
            rule.waitFor(text(R.string.nearby_request_sent))
            // The card request arrives at the peer tagged with the location channel.
            val request = peer.call("GET", "/v1/requests?box=incoming")["requests"]!!.jsonArray.single().jsonObject
            assertEquals("location", request["channel"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun aTypedCodeEndsInTheInvalidLinkBanner() {
        TestBackend.storeSession()
        openLive(41.0, 29.0) {
            click(R.string.sessions_tab_nearby)
            // The typed code is looked up and must end in the banner; its English text is matched
            // literally rather than by resource.
            rule.onNodeWithText(text(R.string.qr_scan_manual_hint)).performScrollTo().performTextInput("ABCD1234")
            click(R.string.qr_scan_lookup)
            rule.waitFor("Invalid CardPlease link or code")
        }
    }
}
