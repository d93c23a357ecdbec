package tr.com.zenvarel.cardplease.data.model

import tr.com.zenvarel.cardplease.ui.AppViewModel

internal suspend fun AppViewModel.declineRequestAndRefresh(requestId: String) {
    api.declineRequest(requestId)
    // Runs only after the decline call returns without throwing.
    refreshRequestsAndContacts()
}
