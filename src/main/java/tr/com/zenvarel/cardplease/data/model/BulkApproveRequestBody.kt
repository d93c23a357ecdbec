/*
 * Serializable body sending request ids under request_ids, plus one mode string applied to them
 * all.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BulkApproveRequestBody(
    @SerialName("request_ids") val requestIds: List<String>,
    val mode: String,
)
