package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

/** Request body for creating a card. */
@Serializable
data class CreateCardRequest(
    val label: String,
    val language: String,
    val fields: CardFields,
)
