package tr.com.zenvarel.cardplease.data.model

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.ui.AppViewModel

internal suspend fun AppViewModel.declineContactUpdateAndRefresh(grantId: String) {
    val resp = api.declineContactUpdate(grantId)
    val contacts = api.listContacts().contacts
    // Contacts and decline status land together in one state update.
    _state.update {
        it.copy(
            contacts = contacts,
            activeContactDetail = resp
        )
    }
}
