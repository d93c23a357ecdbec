/*
 * Accepts a contact update grant inside runAction, copies the returned fields into device contacts
 * when allowed, then reloads contacts and shows the response as the open detail.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun acceptContactUpdateAction(
    viewModel: AppViewModel,
    grantId: String,
) {
    viewModel.runAction {
        val response = viewModel.api.acceptContactUpdate(grantId)
        // All three must hold: sync enabled in state, contact marked phone-synced, and write
        // permission granted.
        if (viewModel._state.value.phoneSyncEnabled && response.contact.phoneSynced &&
            viewModel.contactsSync.hasWritePermission()
        ) {
            viewModel.contactsSync.upsertContact(
                grantId,
                response.contact.fields,
                viewModel._state.value.config.fieldCatalog,
            )
        }
        val contacts = viewModel.api.listContacts().contacts
        viewModel._state.update {
            it.copy(
                contacts = contacts,
                activeContactDetail = response,
            )
        }
    }
}
