/*
 * Carries a party's own display name plus optional company, job title and photo URL; missing
 * optional keys decode as null.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartySelfDeclaredInfo(
    @SerialName("display_name") val displayName: String,
    val company: String? = null,
    @SerialName("job_title")    val jobTitle: String? = null,
    @SerialName("photo_url")    val photoUrl: String? = null
)
