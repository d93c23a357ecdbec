package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

/**
 * A verified sign-in identity of a user, such as "google" or "email", with its address.
 */
@Serializable
data class AuthIdentitySummary(
    val provider: String,
    val email: String? = null,
)
