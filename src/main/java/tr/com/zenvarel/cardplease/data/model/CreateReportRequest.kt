/*
 * Request body carrying a target user ID and a reason; details is optional and defaults to empty.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateReportRequest(
    @SerialName("target_user_id") val targetUserId: String,
    val reason: String,
    val details: String = ""
)
