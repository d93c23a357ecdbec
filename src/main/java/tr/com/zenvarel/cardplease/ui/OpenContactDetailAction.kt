/*
 * Fetches the contact behind a grant id and stores it as activeContactDetail.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.openContactDetailAction(grantId: String) {
    val detail = api.getContact(grantId)
    _state.update { it.copy(activeContactDetail = detail) }
}
