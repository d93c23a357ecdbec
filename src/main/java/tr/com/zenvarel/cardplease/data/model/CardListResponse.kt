package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

/**
 * An absent cards field decodes as an empty list.
 */
@Serializable
data class CardListResponse(
    val cards: List<CardDto> = emptyList(),
)
