/*
 * Decoded reply to starting sign-in: a status string and a lifetime in seconds, read from the JSON
 * key expires_in_sec.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailAuthStartResponse(
    val status: String,
    @SerialName("expires_in_sec")
    val expiresInSec: Int
)
