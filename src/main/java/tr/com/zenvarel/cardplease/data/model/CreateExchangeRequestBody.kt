/*
 * Request body with three optional strings; each defaults to null, so callers set only the fields
 * they need.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateExchangeRequestBody(
    val code: String? = null,
    val channel: String? = null,
    @SerialName("session_id") val sessionId: String? = null
)
