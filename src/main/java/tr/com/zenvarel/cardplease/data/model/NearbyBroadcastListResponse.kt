/*
 * Decodes a list of nearby broadcasts; when the field is missing, the list is empty.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NearbyBroadcastListResponse(
    val broadcasts: List<NearbyBroadcastItem> = emptyList(),
)
