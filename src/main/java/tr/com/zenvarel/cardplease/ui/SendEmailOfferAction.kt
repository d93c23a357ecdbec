/*
 * Sends an email offer for a card with the trimmed address, then shows the success message.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.sendEmailOfferAction(cardId: String, recipientEmail: String, successMsg: String) {
    api.createEmailOffer(cardId, recipientEmail.trim())
    _state.update { it.copy(message = successMsg) }
}
