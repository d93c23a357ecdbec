/*
 * Previews a share code and keeps code, channel and preview together as pendingPreview.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.previewShareCodeAction(code: String, channel: String) {
    val preview = api.previewShareLink(code)
    _state.update { it.copy(pendingPreview = PendingPreviewState(code, channel, preview)) }
}
