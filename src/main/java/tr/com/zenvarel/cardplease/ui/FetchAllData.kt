/*
 * Refreshes the view model's state by fetching the user, cards, sessions, pending incoming
 * requests, all outgoing requests and contacts one after another, then writing them all in one
 * state update. Each fetch is wrapped in runCatching, so a failing call keeps the old value
 * instead of aborting the refresh.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.fetchAllData() {
    // A failed user fetch gives null, which the update below replaces with the existing user.
    val freshUser = runCatching { api.getMe() }.getOrNull()
    // Each list keeps its current value when its fetch fails.
    val freshCards = runCatching { api.listCards().cards }.getOrElse { _state.value.cards }
    val freshSessions = runCatching { api.listSessions().sessions }.getOrElse { _state.value.sessions }
    val freshRequests = runCatching { api.listRequests("incoming", "pending").requests }.getOrElse { _state.value.incomingRequests }
    val freshOutgoingRequests = runCatching { api.listRequests("outgoing", "all").requests }.getOrElse { _state.value.outgoingRequests }
    val freshContacts = runCatching { api.listContacts().contacts }.getOrElse { _state.value.contacts }
    _state.update {
        it.copy(
            user = freshUser ?: it.user,
            cards = freshCards,
            sessions = freshSessions,
            incomingRequests = freshRequests,
            outgoingRequests = freshOutgoingRequests,
            contacts = freshContacts,
        )
    }
}
