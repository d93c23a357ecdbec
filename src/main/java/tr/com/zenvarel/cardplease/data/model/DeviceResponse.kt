/*
 * Serializable device record in which the JSON key last_seen_at maps to lastSeenAt, and all fields
 * are required.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceResponse(
    val id: String,
    val platform: String,
    @SerialName("last_seen_at") val lastSeenAt: String
)
