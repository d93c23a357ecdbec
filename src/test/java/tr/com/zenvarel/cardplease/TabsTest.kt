/*
 * Checks the signed-in app's navigation under Robolectric: the tab bar reaches every tab, a push
 * notification opens the Requests tab, and the Profile tab changes the language and signs out.
 * open clicks a tab by its label and waits for that tab's title.
 */
package tr.com.zenvarel.cardplease

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.TestBackend.app
import tr.com.zenvarel.cardplease.TestBackend.text
import tr.com.zenvarel.cardplease.TestBackend.waitFor
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService

/** The signed-in app's tab bar, the tab a notification opens, and the Profile tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun open(tab: Int, title: Int) {
        rule.onNodeWithText(text(tab)).performClick()
        rule.waitFor(text(title))
    }

    /**
     * The tour ends on Cards so every tab, the first included, is opened from the bar.
     */
    @Test
    fun eachTabOpensFromTheBar() {
        TestBackend.storeSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor(text(R.string.cards_title))
            open(R.string.nav_live, R.string.sessions_title)
            open(R.string.nav_requests, R.string.requests_title)
            open(R.string.nav_contacts, R.string.contacts_title)
            open(R.string.nav_profile, R.string.profile_title)
            open(R.string.nav_cards, R.string.cards_title)
        }
    }

    @Test
    fun aNotificationOpensItsTab() {
        TestBackend.storeSession()
        // Notification permission is granted so the service can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The messaging service is created through Robolectric and handed a data message of type
        // request_received, as delivered by push.
        Robolectric.buildService(CardPleaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("type" to "request_received")).build())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // Launching with the intent saved in the notification's PendingIntent acts as tapping it,
        // which must land on Requests.
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent).use {
            rule.waitFor(text(R.string.requests_title))
        }
    }

    @Test
    fun profileSetsTheLanguageAndSignsOut() {
        val me = TestBackend.storeSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor(text(R.string.cards_title))
            open(R.string.nav_profile, R.string.profile_title)
            rule.onNodeWithText(text(R.string.profile_language_tr)).performClick()
            // The language choice reaches the server asynchronously, so the user's locale is
            // polled until it reads tr.
            rule.waitUntil(20_000) { rule.waitForIdle(); me.call("GET", "/v1/me")["locale"]!!.jsonPrimitive.content == "tr" }
            rule.onNodeWithText(text(R.string.auth_sign_out)).performClick()
            rule.waitFor(text(R.string.auth_title))
        }
        // Signing out must also clear the stored session.
        assertFalse(runBlocking { SessionStore(app).getSession().isSignedIn })
    }
}
