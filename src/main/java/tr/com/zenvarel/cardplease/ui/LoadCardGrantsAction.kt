/*
 * Fetches one card's grants from the API and sets them as activeCardGrants.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadCardGrantsAction(cardId: String) {
    val grants = api.listCardGrants(cardId).grants
    _state.update { it.copy(activeCardGrants = grants) }
}
