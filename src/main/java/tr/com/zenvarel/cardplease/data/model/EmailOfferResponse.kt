/*
 * Describes an email offer for a card, decoded from JSON with kotlinx.serialization.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps stay raw strings, and nothing here parses or checks them.
 */
@Serializable
data class EmailOfferResponse(
    val id: String,
    @SerialName("card_id") val cardId: String,
    @SerialName("recipient_email") val recipientEmail: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("created_at") val createdAt: String
)
