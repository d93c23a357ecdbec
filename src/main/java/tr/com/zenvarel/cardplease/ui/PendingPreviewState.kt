/*
 * Pairs a link preview response with its code and channel strings.
 */
package tr.com.zenvarel.cardplease.ui

import tr.com.zenvarel.cardplease.data.model.LinkPreviewResponse

data class PendingPreviewState(
    val code: String,
    val channel: String,
    val preview: LinkPreviewResponse,
)
