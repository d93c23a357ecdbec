/*
 * Mirrors a shared card into the device address book as a raw contact under a fixed account type
 * and name, keyed by a grant id. upsertContact checks WRITE_CONTACTS and then asks SessionStore
 * for a raw contact id stored earlier. With one, it batches a delete of that contact's data rows
 * followed by fresh inserts. Without one, it batches a raw contact insert followed by data inserts
 * that back-reference it, then stores the new id. removeContact deletes the stored raw contact and
 * clears the mapping; both public calls run on the IO dispatcher and return errors as a failed
 * Result.
 */
package tr.com.zenvarel.cardplease.platform

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.FieldCatalogItem
import java.util.Locale

/**
 * Adds, updates, or removes a contact in the phone's address book, written under a
 * dedicated "CardPlease" account.
 */
class PhoneContactsSync(
    private val context: Context,
    private val store: SessionStore
) {
    /**
     * Both values are written into every raw contact this class inserts, tagging it with this
     * account.
     */
    companion object {
        const val ACCOUNT_TYPE = "tr.com.zenvarel.cardplease"
        const val ACCOUNT_NAME = "CardPlease"
    }

    fun hasWritePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Inserts a new raw contact or refreshes the data rows for one already synced earlier. */
    suspend fun upsertContact(grantId: String, fields: CardFields, catalog: List<FieldCatalogItem>): Result<Long> =
        withContext(Dispatchers.IO) {
            // The permission check sits outside runCatching, so a missing permission yields a
            // SecurityException failure before any store lookup or batch work.
            if (!hasWritePermission()) {
                return@withContext Result.failure(SecurityException("WRITE_CONTACTS permission not granted"))
            }
            runCatching {
                val existingRawId = store.getSyncedRawContactId(grantId)
                // applyBatch runs these operations in list order, so each path below depends on
                // what sits at the front of this list.
                val ops = ArrayList<ContentProviderOperation>()
                if (existingRawId != null) {
                    // Replace all data rows for the contact with a fresh snapshot.
                    ops += ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection("${ContactsContract.Data.RAW_CONTACT_ID}=?", arrayOf(existingRawId.toString()))
                        .build()
                    // Passing a concrete id and no back-reference makes each new data row attach
                    // directly to the existing raw contact; these inserts follow the delete in the
                    // same batch.
                    appendFieldOperations(ops, rawContactBackRef = null, rawContactId = existingRawId, fields, catalog)
                    context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                    existingRawId
                } else {
                    // This insert must stay at index 0, because every data row in this batch
                    // back-references result 0 for its RAW_CONTACT_ID.
                    ops += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
                        .withValue(ContactsContract.RawContacts.SOURCE_ID, grantId)
                        .build()
                    appendFieldOperations(ops, rawContactBackRef = 0, rawContactId = null, fields, catalog)
                    val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                    // Only the first result is read, since it belongs to the raw contact insert;
                    // the data-row results are ignored.
                    val insertedUri = results.firstOrNull()?.uri
                        ?: throw IllegalStateException("Failed to insert CardPlease raw contact")
                    val newId = ContentUris.parseId(insertedUri)
                    // The id is recorded only after the batch succeeds, so a failed insert leaves
                    // no mapping and the next call takes the insert path again.
                    store.setSyncedRawContactId(grantId, newId)
                    newId
                }
            }
        }

    suspend fun removeContact(grantId: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!hasWritePermission()) {
            return@withContext Result.failure(SecurityException("WRITE_CONTACTS permission not granted"))
        }
        runCatching {
            // With no stored id the block ends early, and the call still returns success without
            // touching the contacts provider.
            val rawContactId = store.getSyncedRawContactId(grantId) ?: return@runCatching
            val uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId)
            context.contentResolver.delete(uri, null, null)
            // The mapping is cleared only after delete returns; if delete throws, runCatching
            // turns it into a failure and the stored id is kept.
            store.setSyncedRawContactId(grantId, null)
        }
    }

    private fun newDataInsert(
        rawContactBackRef: Int?,
        rawContactId: Long?,
        mimeType: String
    ): ContentProviderOperation.Builder {
        val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, mimeType)
        // A back-reference takes precedence over a concrete id. Callers pass exactly one of the
        // two; with neither, RAW_CONTACT_ID is left unset.
        if (rawContactBackRef != null) {
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactBackRef)
        } else if (rawContactId != null) {
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        }
        return builder
    }

    private fun appendFieldOperations(
        ops: MutableList<ContentProviderOperation>,
        rawContactBackRef: Int?,
        rawContactId: Long?,
        fields: CardFields,
        catalog: List<FieldCatalogItem>
    ) {
        // The name row is always added, even when the card has no other fields.
        ops += newDataInsert(rawContactBackRef, rawContactId, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, fields.fullName)
            .build()

        // One nonblank value is enough to add the row; the missing one is stored as an empty
        // string, e.g. company "Acme" with a null title gives TITLE "".
        if (!fields.company.isNullOrBlank() || !fields.jobTitle.isNullOrBlank()) {
            ops += newDataInsert(rawContactBackRef, rawContactId, Organization.CONTENT_ITEM_TYPE)
                .withValue(Organization.COMPANY, fields.company.orEmpty())
                .withValue(Organization.TITLE, fields.jobTitle.orEmpty())
                .withValue(Organization.TYPE, Organization.TYPE_WORK)
                .build()
        }

        // Each phone becomes its own row with a custom type, so the card's own label is shown;
        // emails below are handled the same way.
        fields.phones.forEach { phoneField ->
            ops += newDataInsert(rawContactBackRef, rawContactId, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phoneField.value)
                .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                .withValue(Phone.LABEL, phoneField.label)
                .build()
        }

        fields.emails.forEach { emailField ->
            ops += newDataInsert(rawContactBackRef, rawContactId, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.ADDRESS, emailField.value)
                .withValue(Email.TYPE, Email.TYPE_CUSTOM)
                .withValue(Email.LABEL, emailField.label)
                .build()
        }

        if (!fields.website.isNullOrBlank()) {
            ops += newDataInsert(rawContactBackRef, rawContactId, Website.CONTENT_ITEM_TYPE)
                .withValue(Website.URL, fields.website)
                .withValue(Website.TYPE, Website.TYPE_WORK)
                .build()
        }

        if (!fields.address.isNullOrBlank()) {
            ops += newDataInsert(rawContactBackRef, rawContactId, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, fields.address)
                .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
                .build()
        }

        // If two catalog items share a key, associateBy keeps the last one.
        val catalogByKey = catalog.associateBy { it.key }
        val noteLines = mutableListOf<String>()
        fields.catalogFields.forEach { (key, value) ->
            val definition = catalogByKey[key]
            // Only the "birthday" mapping gets a dedicated Event row, with the raw value as its
            // start date; any other mapping, or a key missing from the catalog, falls through to
            // the note.
            when (definition?.contactMapping) {
                "birthday" -> ops += newDataInsert(rawContactBackRef, rawContactId, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, value)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build()
                else -> noteLines += "${definition?.labels?.get("en") ?: key}: $value"
            }
        }
        fields.socialLinks.forEach { link -> noteLines += "${link.label}: ${link.value}" }
        fields.customFields.forEach { field -> noteLines += "${field.label}: ${field.value}" }
        // Locale.US keeps a decimal point in the coordinates whatever the device locale; %.6f
        // turns a latitude of 41.0 into "41.000000".
        fields.location?.let { location ->
            noteLines += "Location: ${location.displayText()} (${
                String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", location.latitude, location.longitude)
            })"
        }

        // All collected lines go into one note row in this order: catalog fields, social links,
        // custom fields, location. No note row is written when nothing was collected.
        if (noteLines.isNotEmpty()) {
            ops += newDataInsert(rawContactBackRef, rawContactId, Note.CONTENT_ITEM_TYPE)
                .withValue(Note.NOTE, noteLines.joinToString("\n"))
                .build()
        }
    }
}
