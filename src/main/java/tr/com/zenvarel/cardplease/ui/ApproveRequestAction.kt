/*
 * Approves one request with a mode and optional card, then refreshes requests and contacts inside
 * runAction.
 */
package tr.com.zenvarel.cardplease.ui

internal suspend fun approveRequestAction(
    viewModel: AppViewModel,
    requestId: String,
    mode: String,
    cardId: String?,
) {
    viewModel.runAction {
        viewModel.api.approveRequest(requestId, mode, cardId)
        viewModel.refreshRequestsAndContacts()
    }
}
