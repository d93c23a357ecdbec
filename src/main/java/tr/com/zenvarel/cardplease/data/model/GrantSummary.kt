/*
 * Carries one grant record for kotlinx.serialization, mapping snake_case keys onto camelCase
 * properties.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status and creation time stay as unparsed strings.
 */
@Serializable
data class GrantSummary(
    val id: String,
    @SerialName("card_id") val cardId: String,
    @SerialName("recipient_user_id") val recipientUserId: String,
    @SerialName("accepted_version_no") val acceptedVersionNo: Int,
    val status: String,
    @SerialName("created_at") val createdAt: String,
)
