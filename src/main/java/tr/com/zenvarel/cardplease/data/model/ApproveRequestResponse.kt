package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * approve-request cevabı:
 * { "request", "grant", "reciprocal_request_id" }
 */
@Serializable
data class ApproveRequestResponse(
    val request: ExchangeRequestDto,
    val grant: GrantSummary,
    @SerialName("reciprocal_request_id") val reciprocalRequestId: String? = null,
)
