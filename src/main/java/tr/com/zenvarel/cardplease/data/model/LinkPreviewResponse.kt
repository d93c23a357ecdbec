/*
 * Decodes a link preview body, where the offer_id and expires_at keys may be absent and then
 * default to null.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkPreviewResponse(
    val kind: String,
    val preview: CardPreview,
    @SerialName("offer_id") val offerId: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null
)
