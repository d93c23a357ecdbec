/*
 * Approves several requests in one call with a shared mode, then refreshes requests and contacts
 * inside runAction.
 */
package tr.com.zenvarel.cardplease.ui

internal suspend fun bulkApproveAction(
    viewModel: AppViewModel,
    requestIds: List<String>,
    mode: String,
) {
    viewModel.runAction {
        viewModel.api.bulkApproveRequests(requestIds, mode)
        viewModel.refreshRequestsAndContacts()
    }
}
