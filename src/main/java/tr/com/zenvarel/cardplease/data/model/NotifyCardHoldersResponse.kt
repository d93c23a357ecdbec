package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of notifying the holders of a card */
@Serializable
data class NotifyCardHoldersResponse(
    @SerialName("card_id") val cardId: String,
    @SerialName("notified_version_no") val notifiedVersionNo: Int,
    @SerialName("recipients_notified") val recipientsNotified: Int
)
