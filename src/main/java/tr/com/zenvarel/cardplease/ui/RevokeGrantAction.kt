/*
 * Revokes a grant, then refetches that card's grants so the shown list matches the server.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.revokeGrantAction(grantId: String, cardId: String) {
    api.revokeGrant(grantId)
    val grants = api.listCardGrants(cardId).grants
    _state.update { it.copy(activeCardGrants = grants) }
}
