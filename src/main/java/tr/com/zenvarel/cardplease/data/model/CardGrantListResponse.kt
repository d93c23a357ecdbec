/*
 * Wraps the grant list; a missing grants key decodes as an empty list.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CardGrantListResponse(
    val grants: List<CardGrantItem> = emptyList()
)
