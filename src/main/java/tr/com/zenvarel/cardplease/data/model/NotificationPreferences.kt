/*
 * Holds one on/off switch per notification kind, each mapped to a snake_case JSON key by
 * SerialName.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferences(
    @SerialName("request_received") val requestReceived: Boolean = true,
    @SerialName("request_approved") val requestApproved: Boolean = true,
    @SerialName("offer_received") val offerReceived: Boolean = true,
    @SerialName("contact_updated") val contactUpdated: Boolean = true,
    @SerialName("company_badge_removed") val companyBadgeRemoved: Boolean = true,
    @SerialName("session_summary") val sessionSummary: Boolean = true,
)
