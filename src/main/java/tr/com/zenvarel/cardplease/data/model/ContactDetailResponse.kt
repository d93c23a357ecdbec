/*
 * Pairs a contact summary with an optional pending card update, which is null when the payload
 * omits it.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContactDetailResponse(
    val contact: ContactSummary,
    @SerialName("pending_update") val pendingUpdate: PendingCardUpdate? = null,
)
