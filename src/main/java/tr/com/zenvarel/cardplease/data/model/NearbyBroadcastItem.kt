/*
 * Decodes one nearby broadcast entry from snake_case JSON; a missing event_name becomes null and a
 * missing in_range becomes true.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NearbyBroadcastItem(
    @SerialName("session_id") val sessionId: String,
    @SerialName("event_name") val eventName: String? = null,
    val preview: CardPreview,
    @SerialName("in_range") val inRange: Boolean = true
)
