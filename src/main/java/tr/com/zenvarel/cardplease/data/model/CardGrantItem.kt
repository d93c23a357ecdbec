/*
 * Maps one grant record's snake_case JSON keys to Kotlin properties.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing; createdAt stays as unparsed
 * text.
 */
@Serializable
data class CardGrantItem(
    @SerialName("grant_id") val grantId: String,
    @SerialName("recipient_user_id") val recipientUserId: String,
    @SerialName("recipient_display_name") val recipientDisplayName: String,
    @SerialName("accepted_version_no") val acceptedVersionNo: Int,
    @SerialName("phone_synced") val phoneSynced: Boolean,
    @SerialName("created_at") val createdAt: String
)
