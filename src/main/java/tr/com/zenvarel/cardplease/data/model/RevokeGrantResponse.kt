/*
 * Holds the server's JSON reply to revoking a grant; no field has a default, so each key must
 * appear.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevokeGrantResponse(
    @SerialName("grant_id") val grantId: String,
    val status: String,
    @SerialName("recipient_phone_synced") val recipientPhoneSynced: Boolean,
    @SerialName("revoked_at") val revokedAt: String
)
