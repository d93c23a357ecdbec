/*
 * Builds the push service through Robolectric and feeds it FCM RemoteMessages carrying only data
 * maps. It then reads what was posted to the shadowed NotificationManager. The helper push looks
 * each notification up under the hash code of its trimmed type, so every expectation rests on the
 * service using that id. The first test walks a table of types, checking for each the expected
 * title, channel and the target tab carried by the content intent. It also checks body variants,
 * the silent channel and that a blank type posts nothing. The second test calls onNewToken for a
 * signed-in user and polls the stub's private device map until the token appears with that user as
 * owner.
 */
package tr.com.zenvarel.cardplease.platform

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.TestBackend
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.CHANNEL_ALERTS
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.CHANNEL_SILENT
import tr.com.zenvarel.cardplease.platform.CardPleaseMessagingService.Companion.EXTRA_TARGET_TAB

/** Push service: pushes become notifications per type; a new token is registered for the signed-in user. */
@RunWith(RobolectricTestRunner::class)
class CardPleaseMessagingServiceTest {
    private val app = TestBackend.app
    /**
     * create() runs the service's onCreate before any message is delivered.
     */
    private val service = Robolectric.buildService(CardPleaseMessagingService::class.java).create().get()
    private val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Needs a "type" pair, or first() throws. A notification posted under another id comes back
     * null, and the callers' !! then fails.
     */
    private fun push(vararg data: Pair<String, String>): Notification? {
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        return manager.getNotification(data.first { it.first == "type" }.second.trim().hashCode())
    }

    /**
     * A missing extra gives the string "null", which makes the assertion fail with a readable
     * value.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun eachTypePostsItsNotificationAndBlankTypePostsNone() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each row holds a type, its expected title resource and its expected EXTRA_TARGET_TAB
        // value. The unknown "something_new" is expected to fall back to the app name and the
        // "requests" tab.
        val cases = listOf(
            Triple("request_received", R.string.push_request_received_title, "requests"),
            Triple("request_approved", R.string.push_request_approved_title, "contacts"),
            Triple("grant_revoked", R.string.push_grant_revoked_title, "contacts"),
            Triple("contact_updated", R.string.push_contact_updated_title, "contacts"),
            Triple("contact_reminder", R.string.push_contact_reminder_title, "contacts"),
            Triple("company_card_updated", R.string.push_company_card_updated_title, "cards"),
            Triple("company_card_confirmed", R.string.push_company_card_confirmed_title, "cards"),
            Triple("company_card_deactivated", R.string.push_company_card_deactivated_title, "cards"),
            Triple("company_badge_removed", R.string.push_company_badge_removed_title, "contacts"),
            Triple("session_summary", R.string.push_session_summary_title, "live"),
            Triple("something_new", R.string.app_name, "requests"),
        )
        for ((type, title, tab) in cases) {
            val n = push("type" to type)!!
            assertEquals(type, app.getString(title), n.text(Notification.EXTRA_TITLE))
            assertEquals(type, CHANNEL_ALERTS, n.channelId)
            // The tab is read from the Intent saved inside the content PendingIntent.
            assertEquals(type, tab, shadowOf(n.contentIntent).savedIntent.getStringExtra(EXTRA_TARGET_TAB))
        }
        // Without "count" the body is the single-item string. With "count" = "3" it is the multi
        // format filled with 3.
        assertEquals(app.getString(R.string.push_request_received_body_one), push("type" to "request_received")!!.text(Notification.EXTRA_TEXT))
        assertEquals(
            app.getString(R.string.push_contact_updated_body_multi, 3),
            push("type" to "contact_updated", "count" to "3")!!.text(Notification.EXTRA_TEXT)
        )
        assertEquals(CHANNEL_SILENT, push("type" to "grant_revoked", "silent" to "true")!!.channelId)

        // A type of "  " trims to nothing, so no id can be looked up; an unchanged notification
        // count proves nothing was posted.
        val before = manager.size()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("type" to "  ")).build())
        assertEquals(before, manager.size())
    }

    @Test
    fun newTokenIsRegisteredForTheSignedInUser() {
        val user = TestBackend.storeSession()
        val token = "fcm-${System.nanoTime()}"
        service.onNewToken(token)
        // Reflection on BackendStub's private "devices" map, which maps an FCM token to a pair of
        // (user id, device id). Renaming that field breaks this test.
        val devices = TestBackend.stub.javaClass.getDeclaredField("devices").apply { isAccessible = true }
        // Registration is expected to happen off the calling thread, so the loop polls every 20 ms
        // for up to 10 s.
        val end = System.currentTimeMillis() + 10_000
        var owner: String? = null
        while (owner == null && System.currentTimeMillis() < end) {
            // Synchronised on the stub because its HTTP handler mutates the map inside
            // synchronized(this@BackendStub).
            owner = synchronized(TestBackend.stub) { (devices.get(TestBackend.stub) as Map<*, *>)[token] as Pair<*, *>? }?.first as String?
            Thread.sleep(20)
        }
        assertTrue("token not registered", owner != null)
        assertEquals(user.userId, owner)
    }
}
