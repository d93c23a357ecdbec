/*
 * Rotates a card's share code, replacing the card with matching id in state by the returned one.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.rotateShareCodeAction(cardId: String) {
    val updated = api.rotateShareCode(cardId)
    _state.update { s -> s.copy(cards = s.cards.map { if (it.id == cardId) updated else it }) }
}
