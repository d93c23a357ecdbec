package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.CreateCardRequest

internal suspend fun AppViewModel.createCardRequest(
    label: String,
    language: String,
    fields: CardFields,
    onDone: () -> Unit
) {
    api.createCard(
        CreateCardRequest(
            label = label,
            language = language,
            fields = fields
        )
    )
    // Re-fetches the whole list rather than appending; onDone runs only if both calls succeed.
    val cards = api.listCards().cards
    _state.update { it.copy(cards = cards) }
    onDone()
}
