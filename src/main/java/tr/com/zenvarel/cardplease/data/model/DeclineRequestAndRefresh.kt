package tr.com.zenvarel.cardplease.data.model

internal suspend fun AppViewModel.declineRequestAndRefresh(requestId: String) {
    api.declineRequest(requestId)
    // Runs only after the decline call returns without throwing.
    refreshRequestsAndContacts()
}
