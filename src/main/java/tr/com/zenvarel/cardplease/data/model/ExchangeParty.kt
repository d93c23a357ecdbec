/*
 * Models one party of an exchange, serialized as JSON.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keeps the self-declared details and the verified identity summary side by side.
 */
@Serializable
data class ExchangeParty(
    @SerialName("user_id") val userId: String,
    @SerialName("self_declared") val selfDeclared: PartySelfDeclaredInfo,
    val verified: AuthIdentitySummary
)
