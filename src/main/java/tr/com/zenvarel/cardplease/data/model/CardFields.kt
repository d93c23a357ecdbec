package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The contents of a card. full_name is always a string (blank when unset); the other scalars may
 * be absent and decode as null, and absent lists or maps decode as empty.
 */
@Serializable
data class CardFields(
    @SerialName("full_name") val fullName: String = "",
    @SerialName("job_title") val jobTitle: String? = null,
    val company: String? = null,
    val phones: List<LabeledValue> = emptyList(),
    val emails: List<LabeledValue> = emptyList(),
    val website: String? = null,
    val address: String? = null,
    val location: CardLocation? = null,
    @SerialName("social_links") val socialLinks: List<LabeledValue> = emptyList(),
    @SerialName("custom_fields") val customFields: List<LabeledValue> = emptyList(),
    @SerialName("catalog_fields") val catalogFields: Map<String, String> = emptyMap(),
    @SerialName("photo_url") val photoUrl: String? = null,
)
