/*
 * Decodes an error reply whose details sit under a single "error" JSON key.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(val error: ApiErrorBody)
