/*
 * Builds a card-creation request, sends it, then reloads the full card list into shared state
 * before running the callback.
 */
package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import tr.com.zenvarel.cardplease.ui.AppViewModel

/** Request body for creating a card. */
@Serializable
data class CreateCardRequest(
    val label: String,
    val language: String,
    val fields: CardFields,
)

internal suspend fun AppViewModel.createCardAction(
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
    /**
     * Refetches all cards instead of appending locally, so state mirrors the server's list.
     */
    val cards = api.listCards().cards
    _state.update { it.copy(cards = cards) }
    /**
     * Skipped if either API call throws.
     */
    onDone()
}
