/*
 * Request body carrying only the company card activation code, serialized as "code".
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateCompanyCardRequest(val code: String)
