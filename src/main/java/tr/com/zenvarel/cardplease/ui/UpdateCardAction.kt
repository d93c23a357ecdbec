/*
 * Saves edits to a card, reloads all cards into state, then runs the caller's completion callback.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.UpdateCardRequest

internal suspend fun AppViewModel.updateCardAction(cardId: String, label: String, language: String, fields: CardFields, notifyHolders: Boolean, onDone: () -> Unit) {
    api.updateCard(
        cardId = cardId,
        req = UpdateCardRequest(
            label = label,
            language = language,
            fields = fields,
            notifyHolders = notifyHolders
        )
    )
    val cards = api.listCards()
    _state.update {
        it.copy(
            cards = cards.cards
        )
    }
    // Reached only after both calls succeed; an exception skips it, so the caller sees no
    // completion.
    onDone()
}
