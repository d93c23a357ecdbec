/*
 * Models one card-sharing grant as a serializable data class that kotlinx.serialization maps to
 * and from JSON, using SerialName to bind snake_case keys such as grant_id to camelCase
 * properties, with the card content nested in CardFields.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults (pendingChangedFields, events, notes and the nullable company and
 * timestamp fields) may be missing from the input; the rest, such as kind, phoneSynced, fields and
 * createdAt, must be present or decoding throws.
 */
@Serializable
data class ContactSummary(
    @SerialName("grant_id") val grantId: String,
    @SerialName("card_id") val cardId: String,
    @SerialName("owner_user_id") val ownerUserId: String,
    val kind: String,
    @SerialName("accepted_version_no") val acceptedVersionNo: Int,
    @SerialName("latest_version_no") val latestVersionNo: Int,
    @SerialName("has_pending_update") val hasPendingUpdate: Boolean,
    @SerialName("pending_changed_fields") val pendingChangedFields: List<String> = emptyList(),
    @SerialName("phone_synced") val phoneSynced: Boolean,
    @SerialName("company_verified") val companyVerified: Boolean,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("company_domain") val companyDomain: String? = null,
    @SerialName("company_logo_url") val companyLogoUrl: String? = null,
    @SerialName("company_brand_color") val companyBrandColor: String? = null,
    val events: List<String> = emptyList(),
    val notes: String = "",
    @SerialName("reminder_at") val reminderAt: String? = null,
    val fields: CardFields,
    @SerialName("created_at") val createdAt: String,
    @SerialName("last_updated_at") val lastUpdatedAt: String? = null,
    @SerialName("owner_joined_at") val ownerJoinedAt: String? = null
)
