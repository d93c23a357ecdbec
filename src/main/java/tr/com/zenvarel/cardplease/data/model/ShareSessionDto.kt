/*
 * Holds one card share session as JSON data, mapping snake_case keys to Kotlin properties through
 * kotlinx.serialization.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input and take those values, while a missing
 * property without a default makes decoding fail; times stay unparsed strings.
 */
@Serializable
data class ShareSessionDto(
    val id: String,
    @SerialName("card_id") val cardId: String,
    @SerialName("card_label") val cardLabel: String,
    @SerialName("event_name") val eventName: String? = null,
    @SerialName("share_code") val shareCode: String,
    @SerialName("share_url") val shareUrl: String,
    val channels: List<String> = emptyList(),
    @SerialName("radius_m") val radiusM: Int? = null,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    @SerialName("ended_at") val endedAt: String? = null,
    val status: String,
    val stats: SessionStatsSummary = SessionStatsSummary(),
    @SerialName("created_at") val createdAt: String
)
