package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

/**
 * One approve result per approved request.
 */
@Serializable
data class BulkApproveResponse(
    val approved: List<ApproveRequestResponse> = emptyList(),
)
