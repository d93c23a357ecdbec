/*
 * Serializes an approval's mode plus an optional card id, named "card_id" in JSON.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApproveRequestBody(
    val mode: String,
    @SerialName("card_id") val cardId: String? = null,
)
