/*
 * Decodes a card's JSON payload into a Kotlin object with kotlinx.serialization, mapping
 * snake_case keys to camelCase properties and filling in defaults for optional keys.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the payload omits last_notified_version_no, it defaults to currentVersionNo, so
 * hasUnnotifiedChanges is false; with current 5 and last 3 it is true. Missing company keys become
 * null and missing locked_field_names becomes an empty list. Decoding fails if a key without a
 * default, such as id or status, is absent.
 */
@Serializable
data class CardDto(
    val id: String,
    val kind: String,
    val label: String,
    val language: String,
    @SerialName("share_code") val shareCode: String,
    @SerialName("share_url") val shareUrl: String,
    @SerialName("current_version_no") val currentVersionNo: Int,
    @SerialName("last_notified_version_no") val lastNotifiedVersionNo: Int = currentVersionNo,
    val fields: CardFields,
    @SerialName("company_verified") val companyVerified: Boolean,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("company_domain") val companyDomain: String? = null,
    @SerialName("company_logo_url") val companyLogoUrl: String? = null,
    @SerialName("company_brand_color") val companyBrandColor: String? = null,
    @SerialName("allow_employee_extras") val allowEmployeeExtras: Boolean = false,
    @SerialName("locked_field_names") val lockedFieldNames: List<String> = emptyList(),
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String
) {
    /** True when the current version is newer than the last notified version. */
    val hasUnnotifiedChanges: Boolean get() = currentVersionNo > lastNotifiedVersionNo
}
