/*
 * Holds a decoded list of share sessions; a missing sessions field yields an empty list.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareSessionListResponse(
    val sessions: List<ShareSessionDto> = emptyList()
)
