/*
 * Writes one contact to the phone, marks it synced on the server, then refreshes the contact list.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update
import tr.com.zenvarel.cardplease.data.model.ContactSummary

internal suspend fun AppViewModel.syncSingleContactToPhoneAction(contact: ContactSummary) {
    // getOrThrow stops here on a failed write, so the server is never marked synced.
    contactsSync.upsertContact(
        grantId = contact.grantId,
        fields = contact.fields,
        catalog = _state.value.config.fieldCatalog,
    ).getOrThrow()
    val updated = api.updateContactPhoneSynced(contact.grantId, true)
    val list = api.listContacts().contacts
    _state.update {
        it.copy(
            contacts = list,
            activeContactDetail = if (it.activeContactDetail?.contact?.grantId == contact.grantId) updated else it.activeContactDetail,
        )
    }
}
