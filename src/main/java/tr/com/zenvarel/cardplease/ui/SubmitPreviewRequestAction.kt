/*
 * Sends a previewed request to the server, then reloads outgoing requests and clears the preview.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.submitPreviewRequestAction(current: PendingPreviewState, successMsg: String) {
    // Email offers carrying an id are accepted by id; anything else, including an offer without
    // one, creates a request by code.
    if (current.preview.kind == "email_offer" && !current.preview.offerId.isNullOrBlank()) {
        api.acceptOffer(current.preview.offerId)
    } else {
        api.createExchangeRequest(
            code = current.code,
            channel = current.channel
        )
    }
    val requests = api.listRequests("outgoing", "all")
    _state.update {
        it.copy(
            outgoingRequests = requests.requests,
            pendingPreview = null,
            message = successMsg
        )
    }
}
