/*
 * Reports a user through the API, then sets the toast message; if the report throws, the message
 * is never set.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.reportUserAction(targetUserId: String, reason: String, toastMsg: String) {
    api.reportUser(targetUserId, reason)
    _state.update { it.copy(message = toastMsg) }
}
