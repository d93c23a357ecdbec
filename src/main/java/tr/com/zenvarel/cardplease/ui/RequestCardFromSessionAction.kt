/*
 * Sends a session exchange request, then reloads all outgoing requests and shows them with the
 * success message.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.requestCardFromSessionAction(sessionId: String, channel: String, successMsg: String) {
    api.createSessionExchangeRequest(sessionId, channel)
    val outgoing = api.listRequests("outgoing", "all").requests
    _state.update { it.copy(outgoingRequests = outgoing, message = successMsg) }
}
