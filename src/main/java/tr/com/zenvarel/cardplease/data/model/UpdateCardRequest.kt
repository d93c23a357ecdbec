/*
 * Serializable request body for editing a card; each property is nullable and defaults to null.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * notifyHolders is written as notify_holders in JSON; other properties keep their Kotlin names.
 */
@Serializable
data class UpdateCardRequest(
    val label: String? = null,
    val language: String? = null,
    val fields: CardFields? = null,
    @SerialName("notify_holders") val notifyHolders: Boolean? = null,
)
