/*
 * Builds the card editor: Compose state is seeded once from the edited card's fields, or for a new
 * card from empty fields carrying the default card photo, and every input writes back into that
 * state. fields() turns that state into a trimmed CardFields only when the user saves. A new card
 * goes straight to createCard. An existing card first raises a dialog whose two buttons both call
 * updateCard, differing only in notifyHolders. Photos come from a camera capture uploaded by URI
 * or a gallery pick cropped and uploaded as bytes, and each upload callback stores the returned
 * URL in photoUrl. Inputs are disabled when their field name is in the card's lockedFieldNames.
 */
package tr.com.zenvarel.cardplease.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import tr.com.zenvarel.cardplease.R
import tr.com.zenvarel.cardplease.data.model.CardDto
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.CardLocation
import tr.com.zenvarel.cardplease.data.model.LabeledValue
import tr.com.zenvarel.cardplease.ui.AppUiState
import tr.com.zenvarel.cardplease.ui.AppViewModel
import tr.com.zenvarel.cardplease.ui.components.AvatarMonogram
import tr.com.zenvarel.cardplease.ui.components.PhotoCropDialog

/**
 * Creates a card ([card] null; it starts with the profile-setup photo) or edits [card]; saving an
 * edit asks whether to notify the card's holders. Fields the company locks are read-only.
 */
@Composable
internal fun CardEditor(state: AppUiState, vm: AppViewModel, card: CardDto?, onClose: () -> Unit) {
    val context = LocalContext.current
    // fields() copies this object, so any CardFields property the editor has no input for keeps
    // its original value. For a new card, only photoUrl is set here.
    val base = card?.fields ?: CardFields(photoUrl = state.defaultCardPhotoUrl)
    // Holds names such as "full_name" or "catalog_fields". A new card has none, so every field is
    // editable.
    val locked = card?.lockedFieldNames.orEmpty()
    // Every lock check below goes through this function with the field's name.
    fun open(name: String) = name !in locked

    // The remember calls have no keys, so these values are read from card once per composition.
    // CardsScreen removes the editor when it closes, so each opening starts fresh.
    var label by remember { mutableStateOf(card?.label.orEmpty()) }
    // A new card takes the effective locale. The chips below can switch the language only to "en"
    // or "tr".
    var language by remember { mutableStateOf(card?.language ?: vm.effectiveLocale()) }
    var fullName by remember { mutableStateOf(base.fullName) }
    var jobTitle by remember { mutableStateOf(base.jobTitle.orEmpty()) }
    var company by remember { mutableStateOf(base.company.orEmpty()) }
    var website by remember { mutableStateOf(base.website.orEmpty()) }
    var address by remember { mutableStateOf(base.address.orEmpty()) }
    // The point and its label are edited separately: location holds the coordinates, locationLabel
    // holds the text, and fields() joins them.
    var location by remember { mutableStateOf(base.location) }
    var locationLabel by remember { mutableStateOf(base.location?.label.orEmpty()) }
    var photoUrl by remember { mutableStateOf(base.photoUrl) }
    // The lists are spread into snapshot lists so that Entries can replace items in place and
    // trigger recomposition. The card's own lists are left as they are.
    val phones = remember { mutableStateListOf(*base.phones.toTypedArray()) }
    val emails = remember { mutableStateListOf(*base.emails.toTypedArray()) }
    val customs = remember { mutableStateListOf(*base.customFields.toTypedArray()) }
    // Maps each catalog field key to its value. A newly picked key starts with an empty value,
    // which fields() drops if it is still blank at save.
    val catalog = remember { mutableStateMapOf(*base.catalogFields.toList().toTypedArray()) }
    // Each of these flags shows a dialog while it is true: picking shows FieldPicker, publishing
    // shows the notify question, and photoSource shows the photo source choice.
    var picking by remember { mutableStateOf(false) }
    var publishing by remember { mutableStateOf(false) }
    var photoSource by remember { mutableStateOf(false) }
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // Kept here because TakePicture reports only a Boolean, and its callback needs the URI the
    // camera wrote to.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // Uploads only when the camera reports a saved image. A camera photo skips the crop dialog.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        if (saved && uri != null) vm.uploadCardPhoto(uri) { photoUrl = it }
    }
    // A picked image is not uploaded directly. Setting cropUri opens PhotoCropDialog, and its
    // result is uploaded as bytes. A cancelled pick returns null and changes nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) cropUri = uri
    }
    // This string is resolved during composition because stringResource cannot be called inside
    // the error callback.
    val noLocation = stringResource(R.string.cards_location_permission_denied)
    val currentLocation = rememberCurrentLocation { vm.showError(noLocation) }

    // Reads the current state at save time. For example, phones [("Work", " 555 "), ("Home", " ")]
    // become [("Work", "555")]. Blank single texts become null. A label made only of spaces gives
    // a null location label but keeps the coordinates.
    fun fields(): CardFields {
        // Trims both parts of each row, then drops rows whose value is empty. A row that has only
        // a label is discarded.
        fun List<LabeledValue>.clean() = map { LabeledValue(it.label.trim(), it.value.trim()) }.filter { it.value.isNotEmpty() }
        return base.copy(
            fullName = fullName.trim(),
            jobTitle = jobTitle.trim().ifEmpty { null },
            company = company.trim().ifEmpty { null },
            phones = phones.clean(),
            emails = emails.clean(),
            website = website.trim().ifEmpty { null },
            address = address.trim().ifEmpty { null },
            location = location?.copy(label = locationLabel.trim().ifEmpty { null }),
            customFields = customs.clean(),
            catalogFields = catalog.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() },
            photoUrl = photoUrl,
        )
    }

    // The top bar stays fixed while the form below it scrolls.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) }
            Text(
                stringResource(if (card == null) R.string.cards_add_personal else R.string.cards_edit),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // Disabled while the name is blank or the state is busy. A new card is created at
            // once, and onClose is passed to createCard. An edit only sets publishing, so the
            // notify question decides how updateCard is called.
            Button(
                onClick = {
                    if (card == null) vm.createCard(label.trim(), language, fields(), onClose) else publishing = true
                },
                enabled = fullName.isNotBlank() && !state.isBusy
            ) { Text(stringResource(if (card == null) R.string.cards_create else R.string.cards_save)) }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (locked.isNotEmpty()) {
                Text(stringResource(R.string.cards_company_locked_note), style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AvatarMonogram(name = fullName, size = 64.dp, photoUrl = photoUrl)
                // The avatar reads the editor's photoUrl, so an upload or a removal shows here
                // before saving. The button is disabled when "photo_url" is locked.
                TextButton(onClick = { photoSource = true }, enabled = open("photo_url")) {
                    Text(stringResource(if (photoUrl == null) R.string.cards_add_photo else R.string.cards_change_photo))
                }
            }
            // Label and language have no lock check: TextInput's enabled parameter keeps its
            // default of true, and the chips never read locked.
            TextInput(label, { label = it }, R.string.cards_label_field)
            Text(stringResource(R.string.cards_language_field), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("en" to R.string.profile_language_en, "tr" to R.string.profile_language_tr).forEach { (lang, name) ->
                    FilterChip(selected = language == lang, onClick = { language = lang }, label = { Text(stringResource(name)) })
                }
            }
            TextInput(fullName, { fullName = it }, R.string.cards_full_name_field, open("full_name"))
            TextInput(jobTitle, { jobTitle = it }, R.string.cards_job_title_field, open("job_title"))
            TextInput(company, { company = it }, R.string.cards_company_field, open("company"))
            // The same string is passed twice, so the add button is labelled with the field's own
            // name.
            Entries(phones, R.string.cards_phone_field, R.string.cards_phone_field, open("phones"))
            Entries(emails, R.string.cards_email_field, R.string.cards_email_field, open("emails"))
            TextInput(website, { website = it }, R.string.cards_website_field, open("website"))
            TextInput(address, { address = it }, R.string.cards_address_field, open("address"))

            Text(stringResource(R.string.cards_location_field), style = MaterialTheme.typography.labelLarge)
            // The label is removed from the copy passed to displayText because it is edited in its
            // own field below.
            location?.let { Text(it.copy(label = null).displayText()) }
            if (open("location")) {
                Row {
                    // Replaces any earlier point with new coordinates. An existing label stays in
                    // locationLabel and is joined to the new point again in fields().
                    TextButton(onClick = {
                        currentLocation { location = CardLocation(it.latitude, it.longitude) }
                    }) { Text(stringResource(R.string.cards_location_use_current)) }
                    if (location != null) {
                        // Clearing the point hides the label field below. fields() then sends no
                        // location, even if locationLabel still holds text.
                        TextButton(onClick = { location = null }) { Text(stringResource(R.string.cards_remove_field)) }
                    }
                }
            }
            // The label can be edited only while a point is set.
            if (location != null) TextInput(locationLabel, { locationLabel = it }, R.string.cards_location_label_hint, open("location"))

            Text(stringResource(R.string.cards_custom_section), style = MaterialTheme.typography.labelLarge)
            Entries(customs, R.string.cards_custom_value, R.string.cards_add_custom, open("custom_fields"))

            Text(stringResource(R.string.cards_catalog_section), style = MaterialTheme.typography.labelLarge)
            // The configured catalog supplies labels and types only; the values themselves come
            // from the card's map.
            val items = state.config.fieldCatalog
            // Sorting the keys keeps the rows in a stable order. A key missing from the configured
            // catalog still shows, labelled with its raw key.
            catalog.keys.sorted().forEach { key ->
                val item = items.firstOrNull { it.key == key }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The date hint is only a placeholder for fields of type "date". The typed
                    // text is not checked here.
                    OutlinedTextField(
                        value = catalog[key].orEmpty(),
                        onValueChange = { catalog[key] = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(item?.localizedLabel(vm.effectiveLocale()) ?: key) },
                        placeholder = if (item?.type == "date") ({ Text(stringResource(R.string.cards_date_hint)) }) else null,
                        enabled = open("catalog_fields"),
                        singleLine = true
                    )
                    // Removing a key puts it back among the picker's options.
                    if (open("catalog_fields")) RemoveButton { catalog.remove(key) }
                }
            }
            if (open("catalog_fields")) {
                TextButton(onClick = { picking = true }) { Text(stringResource(R.string.cards_add_field)) }
            }
        }
    }

    if (picking) {
        // Lists only catalog entries not already on the card, in configured sortOrder. searchKey
        // joins the localized label and the key in lowercase, so typing either one finds the
        // entry.
        val options = state.config.fieldCatalog.filter { it.key !in catalog }.sortedBy { it.sortOrder }.map {
            val text = it.localizedLabel(vm.effectiveLocale())
            OptionalFieldOption(id = it.key, label = text, searchKey = "$text ${it.key}".lowercase())
        }
        // Picking adds the key with an empty value and closes the picker.
        FieldPicker(options, onPick = { catalog[it] = ""; picking = false }, onDismiss = { picking = false })
    }

    // publishing is set only for an existing card. The null check also lets card.id be read
    // without a cast.
    if (publishing && card != null) {
        // Both dialog buttons lead here. Clearing publishing first closes the dialog. Dismissing
        // the dialog any other way saves nothing.
        fun publish(notify: Boolean) {
            publishing = false
            vm.updateCard(card.id, label.trim(), language, fields(), notifyHolders = notify, onDone = onClose)
        }
        AlertDialog(
            onDismissRequest = { publishing = false },
            confirmButton = { TextButton(onClick = { publish(true) }) { Text(stringResource(R.string.cards_publish_notify)) } },
            dismissButton = { TextButton(onClick = { publish(false) }) { Text(stringResource(R.string.cards_publish_silent)) } },
            title = { Text(stringResource(R.string.cards_publish_title)) },
            text = { Text(stringResource(R.string.cards_publish_body)) }
        )
    }

    // This dialog has no confirm button. Each choice clears photoSource before acting, so the
    // dialog closes.
    if (photoSource) {
        AlertDialog(
            onDismissRequest = { photoSource = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { photoSource = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.cards_photo_source_title)) },
            text = {
                Column {
                    // Every capture writes the same cache file, so each new photo overwrites the
                    // last one. FileProvider turns the file into a content URI the camera app can
                    // write to, under the package name plus ".fileprovider", which must match the
                    // provider declared in the manifest.
                    TextButton(onClick = {
                        photoSource = false
                        val file = File(context.cacheDir, "card_photo.jpg")
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        cameraUri = uri
                        takePicture.launch(uri)
                    }) { Text(stringResource(R.string.cards_photo_take)) }
                    TextButton(onClick = {
                        photoSource = false
                        pickImage.launch("image/*")
                    }) { Text(stringResource(R.string.cards_photo_gallery)) }
                    // Removal only clears the local URL; nothing is sent until the card is saved.
                    if (photoUrl != null) {
                        TextButton(onClick = {
                            photoSource = false
                            photoUrl = null
                        }) { Text(stringResource(R.string.cards_remove_photo)) }
                    }
                }
            }
        )
    }

    // Both callbacks clear cropUri, which closes the dialog. Only onCropped uploads anything.
    cropUri?.let { uri ->
        PhotoCropDialog(
            imageUri = uri,
            onCropped = { bytes ->
                cropUri = null
                vm.uploadCardPhotoBytes(bytes) { photoUrl = it }
            },
            onDismiss = { cropUri = null }
        )
    }
}

/** The catalog fields not on the card yet, filtered by what is typed against each option's searchKey. */
@Composable
private fun FieldPicker(options: List<OptionalFieldOption>, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // The query resets each time the picker opens, because the picker leaves composition while
    // picking is false.
    var query by remember { mutableStateOf("") }
    // The query is lowercased to match searchKey. An empty or all-space query matches every
    // option, since every string contains the empty string.
    val shown = options.filter { it.searchKey.contains(query.trim().lowercase()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.cards_field_picker_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, label = { Text(stringResource(R.string.cards_field_picker_search)) }, singleLine = true)
                if (shown.isEmpty()) Text(stringResource(R.string.cards_field_picker_empty))
                // The list's height is capped so a long list scrolls inside the dialog. Keying
                // rows by id keeps them stable while the filter changes the list.
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    items(shown, key = { it.id }) { option ->
                        Text(option.label, Modifier.fillMaxWidth().clickable { onPick(option.id) }.padding(vertical = 12.dp))
                    }
                }
            }
        }
    )
}

@Composable
private fun TextInput(value: String, onChange: (String) -> Unit, label: Int, enabled: Boolean = true) {
    // Fills the width and stays on one line. A disabled field still shows its value but cannot be
    // edited.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        enabled = enabled,
        singleLine = true
    )
}

/** Label and value rows (phones, e-mails, custom fields) with add and remove. */
@Composable
private fun Entries(entries: SnapshotStateList<LabeledValue>, valueLabel: Int, addLabel: Int, enabled: Boolean) {
    // Each edit replaces the item at index i with a copy, which the snapshot list records so that
    // the row recomposes.
    entries.forEachIndexed { i, entry ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(
                value = entry.label,
                onValueChange = { entries[i] = entry.copy(label = it) },
                modifier = Modifier.weight(0.4f),
                label = { Text(stringResource(R.string.cards_custom_label)) },
                enabled = enabled,
                singleLine = true
            )
            OutlinedTextField(
                value = entry.value,
                onValueChange = { entries[i] = entry.copy(value = it) },
                modifier = Modifier.weight(0.6f),
                label = { Text(stringResource(valueLabel)) },
                enabled = enabled,
                singleLine = true
            )
            // Removing a row shifts the later rows up by one index.
            if (enabled) RemoveButton { entries.removeAt(i) }
        }
    }
    // Adds an empty row. fields() drops it at save if its value is still empty.
    if (enabled) TextButton(onClick = { entries.add(LabeledValue("", "")) }) {
        Icon(Icons.Default.Add, contentDescription = null)
        Text(stringResource(addLabel))
    }
}

@Composable
private fun RemoveButton(onClick: () -> Unit) {
    // The description gives screen readers the action's name; the add icon has none because its
    // button already shows text.
    IconButton(onClick = onClick) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cards_remove_field)) }
}
