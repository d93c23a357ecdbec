/*
 * Pairs a version number and CardFields with a creation time kept as a string; a missing
 * changed_fields key decodes to an empty list.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PendingCardUpdate(
    @SerialName("version_no")      val versionNo: Int,
    @SerialName("changed_fields")  val changedFields: List<String> = emptyList(),
    val fields: CardFields,
    @SerialName("created_at")      val createdAt: String
)
