package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reply of a sign-in: the token pair, the user, and whether the account was just created.
 */
@Serializable
data class AuthSessionResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: UserProfile,
    @SerialName("is_new_user") val isNewUser: Boolean = false,
)
