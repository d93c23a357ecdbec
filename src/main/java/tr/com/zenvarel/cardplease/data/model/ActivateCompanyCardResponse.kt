package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * awaiting_confirmation is true while the company still has to confirm the activation.
 */
@Serializable
data class ActivateCompanyCardResponse(
    @SerialName("awaiting_confirmation") val awaitingConfirmation: Boolean,
)
