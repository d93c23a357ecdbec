/*
 * Saves a contact's notes and reminder, then refreshes both its detail and the contact list.
 */
package tr.com.zenvarel.cardplease.ui

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.saveContactNotesAndReminderAction(
    grantId: String,
    notes: String,
    clearReminder: Boolean,
    reminderAt: String?,
    savedToast: String,
) {
    // With clearReminder true, no reminder is sent and clear is true; otherwise clear is null and
    // reminderAt passes through unchanged.
    val remind = if (clearReminder) null else reminderAt
    val clear = if (clearReminder) true else null
    val detail = api.updateContactMeta(grantId, notes, remind, clear)
    val contacts = api.listContacts().contacts
    _state.update { s ->
        s.copy(
            activeContactDetail = detail,
            contacts = contacts,
            message = savedToast,
        )
    }
}
