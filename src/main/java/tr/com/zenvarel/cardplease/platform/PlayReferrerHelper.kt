/*
 * Fetches the Play install referrer through a one-shot InstallReferrerClient connection and turns
 * it into a share code. The callback-based API is wrapped in a suspending call bounded by a
 * timeout. The connection is always ended, and the raw referrer, possibly null, goes to
 * DeepLinkParser.
 */
package tr.com.zenvarel.cardplease.platform

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** Reads the Play install referrer once and pulls a share code out of it. */
object PlayReferrerHelper {
    /**
     * On timeout the referrer is null.
     */
    private const val TIMEOUT_MS = 5_000L

    /** Returns the share code from the install referrer, or null when there is none or the store can't be reached. */
    suspend fun fetchPendingCodeOnce(context: Context): String? {
        val client = InstallReferrerClient.newBuilder(context.applicationContext).build()
        val referrer = try {
            withTimeoutOrNull(TIMEOUT_MS) {
                suspendCancellableCoroutine<String?> { cont ->
                    client.startConnection(object : InstallReferrerStateListener {
                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            // Skips a callback that arrives after timeout or cancellation, since
                            // resuming a finished continuation throws.
                            if (!cont.isActive) return
                            val value = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                // A failed read becomes null.
                                runCatching { client.installReferrer.installReferrer }.getOrNull()
                            } else {
                                null
                            }
                            cont.resume(value)
                        }

                        override fun onInstallReferrerServiceDisconnected() {
                            if (cont.isActive) cont.resume(null)
                        }
                    })
                }
            }
        } finally {
            // Runs after success, timeout or cancellation alike; an error from ending the
            // connection is ignored.
            runCatching { client.endConnection() }
        }
        return DeepLinkParser.extractCodeFromInstallReferrer(referrer)
    }
}
