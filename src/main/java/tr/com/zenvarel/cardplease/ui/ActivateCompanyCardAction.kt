/*
 * Activates a company card from the trimmed code inside runAction, reloads the card list, and
 * picks the message by whether confirmation is still pending. onDone runs last, after the state
 * update.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun activateCompanyCardAction(
    viewModel: AppViewModel,
    code: String,
    onDone: () -> Unit,
    awaitingMsg: String,
    verifiedMsg: String,
) {
    viewModel.runAction {
        val result = viewModel.api.activateCompanyCard(code.trim())
        val cards = viewModel.api.listCards().cards
        viewModel._state.update {
            it.copy(
                cards = cards,
                message = if (result.awaitingConfirmation) awaitingMsg else verifiedMsg,
            )
        }
        onDone()
    }
}
