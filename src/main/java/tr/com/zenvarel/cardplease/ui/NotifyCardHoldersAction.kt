/*
 * Notifies a card's holders, refetches the card list, and sets a message built from the
 * notified-recipient count.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.notifyCardHoldersAction(cardId: String, formatToast: (Int) -> String) {
    val resp = api.notifyCardHolders(cardId)
    val cards = api.listCards().cards
    _state.update {
        it.copy(
            cards = cards,
            message = formatToast(resp.recipientsNotified),
        )
    }
}
