package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for creating a user block. */
@Serializable
data class CreateBlockRequest(
    @SerialName("blocked_user_id") val blockedUserId: String,
)
