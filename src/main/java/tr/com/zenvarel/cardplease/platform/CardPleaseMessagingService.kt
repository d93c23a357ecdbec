/*
 * Handles Firebase Cloud Messaging callbacks: token refreshes and incoming data messages. A new
 * token is first published on PushEventBus, then registered with the backend on a background
 * coroutine, but only when the stored session is signed in. Each data message is reduced to a
 * type, count and silent flag. That result is emitted as an IncomingPushEvent and then shown as a
 * system notification. The notification's tap intent carries a target tab for MainActivity. Alerts
 * and silent pushes go to two separate notification channels.
 */
package tr.com.zenvarel.cardplease.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tr.com.zenvarel.cardplease.BuildConfig
import tr.com.zenvarel.cardplease.MainActivity
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.network.CardPleaseApi

class CardPleaseMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed registration coroutine from cancelling the scope, so later
     * tokens can still launch.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Blank tokens are neither emitted nor registered.
        if (token.isBlank()) return
        // The token is emitted whatever the sign-in state, before any network call.
        PushEventBus.emitToken(token)
        serviceScope.launch {
            // Storage or network failures are swallowed here, and this method does not retry
            // registration.
            runCatching {
                val store = SessionStore(applicationContext)
                // Signed-out users skip backend registration; listeners on the bus still received
                // the token above.
                if (!store.getSession().isSignedIn) return@launch
                val api = CardPleaseApi(BuildConfig.API_BASE_URL, store)
                api.registerDevice(platform = "android", fcmToken = token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // A missing type becomes an empty string, so messages without a type are dropped entirely.
        val type = data["type"].orEmpty().trim()
        if (type.isBlank()) return

        // Count is clamped to at least 1. "3" gives 3, while "0" or "-2" give 1, and a missing or
        // non-numeric value such as "abc" also gives 1.
        val count = data["count"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Only a value equal to "true" in any letter case enables silent; a missing key yields
        // false.
        val silent = data["silent"].equals("true", ignoreCase = true)

        // The event is emitted before the permission check below, so in-app listeners get it even
        // when no notification can be shown.
        PushEventBus.emitEvent(
            IncomingPushEvent(
                type = type,
                count = count,
                silent = silent
            )
        )

        showNotification(type = type, count = count, silent = silent)
    }

    private fun showNotification(type: String, count: Int, silent: Boolean) {
        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant; without it
        // the method returns quietly.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Channels are (re)created before building, since a notification posted to a missing
        // channel is not shown on Android 8 and later.
        ensureNotificationChannels(this)

        // Each known type picks a title, a body and the tab to open. For the two counted types,
        // count 3 formats the multi body with 3, while count 1 uses the single body. Unknown types
        // fall back to the app name, a generic body and the requests tab.
        val (title, body, target) = when (type) {
            "request_received" -> Triple(
                getString(R.string.push_request_received_title),
                if (count > 1) {
                    getString(R.string.push_request_received_body_multi, count)
                } else {
                    getString(R.string.push_request_received_body_one)
                },
                TAB_REQUESTS
            )
            "request_approved" -> Triple(
                getString(R.string.push_request_approved_title),
                getString(R.string.push_request_approved_body),
                TAB_CONTACTS
            )
            "grant_revoked" -> Triple(
                getString(R.string.push_grant_revoked_title),
                getString(R.string.push_grant_revoked_body),
                TAB_CONTACTS
            )
            "contact_updated" -> Triple(
                getString(R.string.push_contact_updated_title),
                if (count > 1) {
                    getString(R.string.push_contact_updated_body_multi, count)
                } else {
                    getString(R.string.push_contact_updated_body_one)
                },
                TAB_CONTACTS
            )
            "contact_reminder" -> Triple(
                getString(R.string.push_contact_reminder_title),
                getString(R.string.push_contact_reminder_body),
                TAB_CONTACTS
            )
            "company_card_updated" -> Triple(
                getString(R.string.push_company_card_updated_title),
                getString(R.string.push_company_card_updated_body),
                TAB_CARDS
            )
            "company_card_confirmed" -> Triple(
                getString(R.string.push_company_card_confirmed_title),
                getString(R.string.push_company_card_confirmed_body),
                TAB_CARDS
            )
            "company_card_deactivated" -> Triple(
                getString(R.string.push_company_card_deactivated_title),
                getString(R.string.push_company_card_deactivated_body),
                TAB_CARDS
            )
            "company_badge_removed" -> Triple(
                getString(R.string.push_company_badge_removed_title),
                getString(R.string.push_company_badge_removed_body),
                TAB_CONTACTS
            )
            "session_summary" -> Triple(
                getString(R.string.push_session_summary_title),
                getString(R.string.push_session_summary_body),
                TAB_LIVE
            )
            else -> Triple(
                getString(R.string.app_name),
                getString(R.string.push_generic_body),
                TAB_REQUESTS
            )
        }

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the task and
            // delivers this intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_TARGET_TAB, target)
        }

        // The request code is the type's hash, giving one PendingIntent per type.
        // FLAG_UPDATE_CURRENT replaces its target-tab extra, and FLAG_IMMUTABLE is required on
        // Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            type.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later the channel's importance decides how loudly it alerts; the
        // priority set below only matters on older versions.
        val channelId = if (silent) CHANNEL_SILENT else CHANNEL_ALERTS
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setColor(0xFF152336.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setOnlyAlertOnce(silent)
            .setPriority(if (silent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        // The notification id is also the type's hash, so a new push of the same type replaces the
        // previous notification instead of stacking. Posting failures are swallowed.
        runCatching {
            NotificationManagerCompat.from(this).notify(type.hashCode(), notification)
        }
    }

    companion object {
        /**
         * The intent extra key and the tab values put into the launch intent.
         */
        const val EXTRA_TARGET_TAB = "extra_target_tab"
        const val TAB_LIVE = "live"
        const val TAB_CARDS = "cards"
        const val TAB_REQUESTS = "requests"
        const val TAB_CONTACTS = "contacts"

        /**
         * Channel ids persist on the device; changing one creates a new channel alongside the old
         * one.
         */
        const val CHANNEL_ALERTS = "cardplease_alerts"
        const val CHANNEL_SILENT = "cardplease_silent"

        /**
         * Returns without effect if the notification service is unavailable. Re-creating an
         * existing channel updates its name and description but keeps the importance the user or
         * system already holds.
         */
        fun ensureNotificationChannels(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val alerts = NotificationChannel(
                CHANNEL_ALERTS,
                context.getString(R.string.push_channel_alerts_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.push_channel_alerts_desc)
            }

            val silent = NotificationChannel(
                CHANNEL_SILENT,
                context.getString(R.string.push_channel_silent_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.push_channel_silent_desc)
                // Clears the default sound so silent pushes never play one.
                setSound(null, null)
            }

            manager.createNotificationChannel(alerts)
            manager.createNotificationChannel(silent)
        }
    }
}
