/*
 * Shows either one contact's detail or the contact list, depending on whether
 * state.activeContactDetail is set. The detail view has several parts: the card's non-blank fields
 * through fieldRows, a diff card for a pending update, a notes field with its own local draft,
 * reminder presets and a single-contact phone sync. It returns early, so the list is never
 * composed alongside it. The list view builds event filter chips from all contacts and filters by
 * the chosen event. It also shows a phone-sync switch that asks for consent first when the write
 * permission is missing. Every action goes to AppViewModel, and the action buttons are disabled
 * while state.isBusy.
 */
package tr.com.zenvarel.cardplease.ui.screens

import android.Manifest
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.ContactSummary
import tr.com.zenvarel.cardplease.data.model.FieldCatalogItem
import tr.com.zenvarel.cardplease.data.model.LabeledValue
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.components.CardUpdateDiffCard
import tr.com.zenvarel.cardplease.ui.components.localizedFieldKeyLabel

/**
 * The Contacts tab: the received cards, filtered by event, and the phone sync switch; an opened
 * contact shows its fields, its pending update, notes, a reminder and a save to the phone.
 */
@Composable
fun ContactsScreen(state: AppUiState, vm: AppViewModel) {
    // The gate is created before the branch, so the detail view and the list view use the same
    // one. It is invoked with the action to pass through it: the single-contact sync and the
    // dialog's enable both go this way.
    val writeContacts = rememberPermissionGate(Manifest.permission.WRITE_CONTACTS) {}
    val detail = state.activeContactDetail
    if (detail != null) {
        val contact = detail.contact
        val context = LocalContext.current
        // The draft is keyed on grantId. Opening another contact resets it to that contact's
        // stored notes, while edits survive recomposition for the same contact.
        var notes by remember(contact.grantId) { mutableStateOf(contact.notes) }
        // These messages are resolved during composition because stringResource cannot be called
        // inside the click handlers that hand them to the view model.
        val notesSaved = stringResource(R.string.contacts_detail_notes_saved)
        val reminderSaved = stringResource(R.string.contacts_detail_reminder_saved)
        val reminderCleared = stringResource(R.string.contacts_detail_reminder_cleared)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClick = vm::closeContactDetail) {
                Text(stringResource(R.string.contacts_detail_back))
            }
            Text(
                text = detail.contact.fields.fullName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // fieldRows has already dropped null and blank values, so each pair here is a label
            // above a non-empty value.
            fieldRows(context, contact.fields, state.config.fieldCatalog, vm.effectiveLocale()).forEach { (label, value) ->
                Column {
                    Text(text = label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text = value, style = MaterialTheme.typography.bodyLarge)
                }
            }
            // The diff card appears only while an update is pending. Accept and decline both reach
            // the view model with this contact's grantId.
            val pending = detail.pendingUpdate
            if (pending != null) {
                CardUpdateDiffCard(
                    acceptedVersionNo = detail.contact.acceptedVersionNo,
                    pendingVersionNo = pending.versionNo,
                    oldFields = detail.contact.fields,
                    newFields = pending.fields,
                    fieldCatalog = state.config.fieldCatalog,
                    locale = vm.effectiveLocale(),
                    isBusy = state.isBusy,
                    onAcceptUpdate = { vm.acceptContactUpdate(detail.contact.grantId) },
                    onDeclineUpdate = { vm.declineContactUpdate(detail.contact.grantId) }
                )
            }
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.contacts_detail_section_notes)) },
                minLines = 2
            )
            // Saves the draft text, with null as the third argument and false as the fourth.
            OutlinedButton(
                onClick = { vm.saveContactNotesAndReminder(contact.grantId, notes, null, false, notesSaved) },
                enabled = !state.isBusy
            ) {
                Text(stringResource(R.string.contacts_detail_notes_save))
            }
            TabTitle(stringResource(R.string.contacts_detail_reminder_label), Modifier)
            // With no reminder set, the "none" text is shown. A set value goes through
            // formatInstant, which shows the raw string if it does not parse as an instant.
            Text(
                text = contact.reminderAt?.let { stringResource(R.string.contacts_detail_reminder_set, formatInstant(it)) }
                    ?: stringResource(R.string.contacts_detail_reminder_none)
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each preset adds a fixed Duration to the current instant and sends the result as
                // an ISO-8601 string. For example, the one-week preset sends now plus 168 hours.
                // Presets send the stored contact.notes, so an unsaved edit in the notes field is
                // not saved with the reminder.
                listOf(
                    R.string.contacts_detail_reminder_tomorrow to Duration.ofDays(1),
                    R.string.contacts_detail_reminder_3days to Duration.ofDays(3),
                    R.string.contacts_detail_reminder_1week to Duration.ofDays(7),
                ).forEach { (label, after) ->
                    OutlinedButton(
                        onClick = {
                            val at = Instant.now().plus(after).toString()
                            vm.saveContactNotesAndReminder(contact.grantId, contact.notes, at, false, reminderSaved)
                        },
                        enabled = !state.isBusy
                    ) {
                        Text(stringResource(label))
                    }
                }
                // The clear button appears only while a reminder exists. It sends null with true
                // as the fourth argument, plus the cleared message.
                if (contact.reminderAt != null) {
                    TextButton(
                        onClick = { vm.saveContactNotesAndReminder(contact.grantId, contact.notes, null, true, reminderCleared) },
                        enabled = !state.isBusy
                    ) {
                        Text(stringResource(R.string.contacts_detail_reminder_clear))
                    }
                }
            }
            // Syncs only this contact, through the same write-contacts gate that the list's
            // consent dialog uses.
            OutlinedButton(
                onClick = { writeContacts { vm.syncSingleContactToPhone(contact) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy
            ) {
                Text(stringResource(R.string.contacts_detail_action_sync))
            }
        }
        // Returning here keeps the list, its switch and the consent dialog out of the composition
        // while a contact is open.
        return
    }

    // This flag is set when the switch is turned on without the write permission, and it shows the
    // consent dialog at the end of this function.
    var askSync by remember { mutableStateOf(false) }
    // Events keep the order in which they first appear across contacts, with duplicates removed.
    // For example, contacts with [A, B] and [B, C] give A, B, C.
    val events = state.contacts.flatMap { it.events }.distinct()
    // A filter whose event no contact carries any longer shows all.
    val selected = state.selectedContactEvent?.takeIf { it in events }
    // With no filter, or a stale one, every contact is listed. Otherwise only contacts whose
    // events include the chosen event are listed.
    val contacts = if (selected == null) state.contacts else state.contacts.filter { selected in it.events }
    // ContactItemContent, the key lookup and the content-type lookup all receive this same
    // filtered list, which also sets the item count below. An index therefore means the same
    // contact in each of them.
    val contactContent = ContactItemContent(contacts, state, vm::openContactDetail)
    // ItemKeyLookup is typed (Int) -> Any?, while LazyColumn wants non-null keys: a grantId never
    // is null.
    @Suppress("UNCHECKED_CAST")
    val contactKeys = ItemKeyLookup(ContactKey, contacts) as (Int) -> Any
    // The title, the sync block, the filter chips and the empty notice are single items placed
    // ahead of the contact rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { TabTitle(stringResource(R.string.contacts_title)) }
        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(text = stringResource(R.string.contacts_phone_sync_title), style = MaterialTheme.typography.labelLarge)
                // The whole row is the toggle target and the Switch has no handler of its own. A
                // tap anywhere on the row flips the setting once, and accessibility reads the row
                // as one switch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = state.phoneSyncEnabled, role = Role.Switch) { on ->
                            when {
                                // Turning sync off never needs permission. Turning it on enables
                                // it at once if the write permission is already held. Otherwise
                                // the setting is left unchanged and the consent dialog opens.
                                !on -> vm.setPhoneSyncEnabled(false)
                                vm.contactsSync.hasWritePermission() -> vm.setPhoneSyncEnabled(true)
                                else -> askSync = true
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = stringResource(R.string.contacts_phone_sync_enable), modifier = Modifier.weight(1f))
                    Switch(checked = state.phoneSyncEnabled, onCheckedChange = null)
                }
                Text(
                    text = stringResource(if (state.phoneSyncEnabled) R.string.contacts_phone_sync_enabled else R.string.contacts_phone_sync_disabled),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The chip row appears only when at least one contact carries an event.
        if (events.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // "All" is selected whenever the effective filter is null, which includes a
                    // stored filter that has gone stale.
                    FilterChip(
                        selected = selected == null,
                        onClick = { vm.selectContactEventFilter(null) },
                        label = { Text(stringResource(R.string.contacts_filter_all)) }
                    )
                    events.forEach { event ->
                        FilterChip(
                            selected = selected == event,
                            onClick = { vm.selectContactEventFilter(event) },
                            label = { Text(event) }
                        )
                    }
                }
            }
        }
        // A kept filter always names an event that some contact carries, so the filtered list is
        // empty only when there are no contacts at all. In that case the items call below has a
        // count of zero.
        if (contacts.isEmpty()) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = stringResource(R.string.contacts_empty_title), style = MaterialTheme.typography.titleSmall)
                    Text(
                        text = stringResource(R.string.contacts_empty_body),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // The expanded form of items(contacts, key = { it.grantId }) { ... }.
        items(
            count = contacts.size,
            key = contactKeys,
            contentType = ItemContentTypeLookup(NullItemContentType, contacts)
        ) { index ->
            contactContent.Content(this, index)
        }
    }

    // Confirm closes the dialog first and then passes the enable call through the permission gate.
    // Cancel and outside taps only close the dialog, leaving the setting as it was.
    if (askSync) {
        AlertDialog(
            onDismissRequest = { askSync = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        askSync = false
                        writeContacts { vm.setPhoneSyncEnabled(true) }
                    }
                ) {
                    Text(stringResource(R.string.contacts_sync_compact_enable))
                }
            },
            dismissButton = {
                TextButton(onClick = { askSync = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.contacts_phone_sync_permission_title)) },
            text = { Text(stringResource(R.string.contacts_phone_sync_permission_body)) }
        )
    }
}

/**
 * Casts its item to ContactSummary, so it suits only lists of ContactSummary, which is what
 * contactKeys passes. Any other item would throw ClassCastException.
 */
private val ContactKey: (Any?) -> Any? = { (it as ContactSummary).grantId }

/** The card's fields besides the name as (label, value) rows, labelled as in the update diff. */
private fun fieldRows(context: Context, fields: CardFields, catalog: List<FieldCatalogItem>, locale: String): List<Pair<String, String>> {
    // Labels come from localizedFieldKeyLabel with fixed field keys. This is the same helper the
    // list rows use for changed fields.
    fun label(key: String) = localizedFieldKeyLabel(context, key, catalog, locale)
    // Each entry of a labelled list becomes one row under the key's label. The entry's own label
    // and value are joined with ": " after blanks are dropped. For example, ("Work", "555 0102")
    // gives "Work: 555 0102", and ("", "555 0102") gives only the number.
    fun rows(key: String, items: List<LabeledValue>) =
        items.map { label(key) to listOf(it.label, it.value).filter(String::isNotBlank).joinToString(": ") }
    // Rows keep a fixed order: title, company, phones, emails, website, address, location, social
    // links, custom fields, then catalog fields in their map's iteration order. The final
    // mapNotNull drops null and blank values, so a missing address yields no row at all.
    return (
        listOf(label("job_title") to fields.jobTitle, label("company") to fields.company) +
            rows("phones", fields.phones) + rows("emails", fields.emails) +
            listOf(
                label("website") to fields.website,
                label("address") to fields.address,
                label("location") to fields.location?.displayText(),
            ) +
            rows("social_links", fields.socialLinks) + rows("custom_fields", fields.customFields) +
            fields.catalogFields.map { (key, value) -> label(key) to value }
        ).mapNotNull { (label, value) -> value?.takeIf { it.isNotBlank() }?.let { label to it } }
}

/** An ISO-8601 instant in the device's date and time format; any other text as it is. */
private fun formatInstant(iso: String): String =
    runCatching { DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.parse(iso)) }
        .getOrDefault(iso)
