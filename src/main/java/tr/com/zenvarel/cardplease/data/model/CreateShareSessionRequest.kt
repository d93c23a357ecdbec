package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys via SerialName; channels and durationSec are required, the other fields default
 * to null.
 */
@Serializable
data class CreateShareSessionRequest(
    @SerialName("card_id") val cardId: String,
    @SerialName("event_name") val eventName: String? = null,
    val channels: List<String>,
    @SerialName("duration_sec") val durationSec: Int,
    @SerialName("radius_m") val radiusM: Int? = null,
    val lat: Double? = null,
    val lon: Double? = null
)
