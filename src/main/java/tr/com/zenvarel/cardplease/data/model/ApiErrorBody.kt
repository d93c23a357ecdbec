package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

/**
 * The body under an error envelope's "error" key.
 */
@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String = "",
)
