package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.refreshAllDataLoader() {
        // A failed user fetch gives null, so the previous user is kept.
        val freshUser = runCatching { api.getMe() }.getOrNull()
        // Cards and sessions keep their current values when a fetch fails; requests and contacts
        // become empty lists instead.
        val freshCards = runCatching { api.listCards().cards }.getOrElse { _state.value.cards }
        val freshSessions = runCatching { api.listSessions().sessions }.getOrElse { _state.value.sessions }
        val freshRequests = runCatching { api.listRequests("incoming", "pending").requests }.getOrElse { emptyList() }
        val freshOutgoingRequests = runCatching { api.listRequests("outgoing", "all").requests }.getOrElse { emptyList() }
        val freshContacts = runCatching { api.listContacts().contacts }.getOrElse { emptyList() }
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
