package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full stats response for a share session.
 */
@Serializable
data class ShareSessionStatsResponse(
    @SerialName("session_id") val sessionId: String,
    @SerialName("event_name") val eventName: String? = null,
    val status: String,
    val stats: SessionStatsSummary = SessionStatsSummary(),
    @SerialName("approved_recipients") val approvedRecipients: List<SessionApprovedRecipient> = emptyList()
)
