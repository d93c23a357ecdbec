package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dışa dönük bir exchange activity satırı.
 */
@Serializable
data class ExchangeRequestDto(
    val id: String,
    /**
     * İsteğin bağlı olduğu kartın id'si; yoksa null.
     */
    @SerialName("card_id") val cardId: String? = null,
    /**
     * Kartın etiketi; yoksa null.
     */
    @SerialName("card_label") val cardLabel: String? = null,
    val kind: String,
    val channel: String,
    val status: String,
    val reciprocal: Boolean,
    @SerialName("event_name") val eventName: String? = null,
    @SerialName("other_party") val otherParty: ExchangeParty,
    @SerialName("created_at") val createdAt: String,
    @SerialName("decided_at") val decidedAt: String? = null,
)
