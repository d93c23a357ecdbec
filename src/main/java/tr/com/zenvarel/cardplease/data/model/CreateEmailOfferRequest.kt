/*
 * Carries a card ID and a recipient email, serialized under snake_case JSON keys.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateEmailOfferRequest(
    @SerialName("card_id") val cardId: String,
    @SerialName("recipient_email") val recipientEmail: String
)
