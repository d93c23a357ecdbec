/*
 * Deletes the card, stores a freshly fetched card list in state, then calls onDone.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.deleteCardAction(cardId: String, onDone: () -> Unit) {
    api.deleteCard(cardId)
    val cards = api.listCards().cards
    _state.update { it.copy(cards = cards) }
    onDone()
}
