/*
 * Serializable request body holding the email to start sign-in for, plus an optional locale.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailAuthStartRequest(
    val email: String,
    val locale: String? = null
)
