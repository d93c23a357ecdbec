/*
 * Serializable request body sending the email and its code for verification; display name (JSON
 * key display_name) and locale are optional.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailAuthVerifyRequest(
    val email: String,
    val code: String,
    @SerialName("display_name")
    val displayName: String? = null,
    val locale: String? = null
)
