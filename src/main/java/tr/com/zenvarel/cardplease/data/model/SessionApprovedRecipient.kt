package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A recipient approved in a session, with the profile fields needed for display.
 */
@Serializable
data class SessionApprovedRecipient(
    @SerialName("user_id")       val userId: String,
    @SerialName("display_name")  val displayName: String,
    val company: String? = null,
    @SerialName("job_title")     val jobTitle: String? = null,
    @SerialName("photo_url")     val photoUrl: String? = null,
    @SerialName("approved_at")   val approvedAt: String
)
