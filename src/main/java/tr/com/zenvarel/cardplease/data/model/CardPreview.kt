package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What is shown of a card before it is requested; only display_name is required.
 */
@Serializable
data class CardPreview(
    @SerialName("display_name") val displayName: String,
    @SerialName("job_title") val jobTitle: String? = null,
    val company: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("company_verified") val companyVerified: Boolean = false,
)
