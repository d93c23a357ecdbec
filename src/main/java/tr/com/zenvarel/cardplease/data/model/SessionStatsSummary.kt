package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregate counters for one session. Missing counters default to zero.
 */
@Serializable
data class SessionStatsSummary(
    val views: Int = 0,
    val requests: Int = 0,
    val approvals: Int = 0,
    val exchanges: Int = 0,
    @SerialName("received_back") val receivedBack: Int = 0
)
