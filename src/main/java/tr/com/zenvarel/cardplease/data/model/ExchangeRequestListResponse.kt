/*
 * Holds a decoded list of exchange requests, which is empty when the field is absent.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRequestListResponse(
    val requests: List<ExchangeRequestDto> = emptyList(),
)
