package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sign-in request carrying an OAuth ID token.
 *
 * [idToken]     — the ID token.
 * [displayName] — optional display name.
 * [locale]      — optional locale.
 */
@Serializable
data class OAuthSignInRequest(
    @SerialName("id_token")     val idToken: String,
    @SerialName("display_name") val displayName: String? = null,
    val locale: String? = null
)
