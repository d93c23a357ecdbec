/*
 * Blocks a user inside runAction, refreshes requests and contacts, and only after both calls
 * return sets the toast message.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun blockUserAction(
    viewModel: AppViewModel,
    blockedUserId: String,
    toastMsg: String,
) {
    viewModel.runAction {
        viewModel.api.blockUser(blockedUserId)
        viewModel.refreshRequestsAndContacts()
        viewModel._state.update { it.copy(message = toastMsg) }
    }
}
