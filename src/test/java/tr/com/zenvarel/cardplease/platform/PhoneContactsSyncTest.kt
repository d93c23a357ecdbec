/*
 * Registers FakeContactsProvider under the contacts authority, so PhoneContactsSync's writes go
 * through the app's ContentResolver to it. Two query helpers read the result back. rows lists one
 * raw contact's data rows in _id order, and rawCount counts its raw-contact rows. The first test
 * writes a full card, rewrites it with only a name, then removes it, checking the raw-contact id
 * that SessionStore keeps per grant. The second test denies WRITE_CONTACTS and expects both
 * operations to return failed Results holding a SecurityException rather than throw.
 */
package tr.com.zenvarel.cardplease.platform

import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.zenvarel.cardplease.TestBackend
import tr.com.zenvarel.cardplease.data.local.SessionStore
import tr.com.zenvarel.cardplease.data.model.CardFields
import tr.com.zenvarel.cardplease.data.model.FieldCatalogItem
import tr.com.zenvarel.cardplease.data.model.LabeledValue
import tr.com.zenvarel.cardplease.stubs.FakeContactsProvider

/** Phone address book: PhoneContactsSync writes, replaces and removes raw contacts in the contacts provider. */
@RunWith(RobolectricTestRunner::class)
class PhoneContactsSyncTest {
    private val app = TestBackend.app
    private val store = SessionStore(app)
    private val sync = PhoneContactsSync(app, store)
    private val resolver = app.contentResolver
    /**
     * The catalog defines only "birthday" with a contact mapping. The test expects that field as
     * an Event row, while "floor", absent from the catalog, lands in the note.
     */
    private val catalog = listOf(FieldCatalogItem("birthday", "date", mapOf("en" to "Birthday"), "birthday"))

    init {
        // Registered in init so the provider exists before any test method touches the resolver.
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    /** mimetype to its data1 values, plus Organization's title, for one raw contact. */
    private fun rows(rawId: Long): List<Pair<String, String>> =
        resolver.query(Data.CONTENT_URI, null, "${Data.RAW_CONTACT_ID}=?", arrayOf("$rawId"), "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                val mime = it.getString(it.getColumnIndexOrThrow(Data.MIMETYPE))
                val title = if (mime == Organization.CONTENT_ITEM_TYPE) "/" + it.getString(it.getColumnIndexOrThrow(Organization.TITLE)) else ""
                mime to it.getString(it.getColumnIndexOrThrow(Data.DATA1)) + title
            }.toList()
        }

    private fun rawCount(rawId: Long) =
        resolver.query(RawContacts.CONTENT_URI, null, "_id=?", arrayOf("$rawId"), null)!!.use { it.count }

    @Test
    fun upsertWritesThenReplacesRowsAndRemoveDeletes() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        // nanoTime makes the grant id unique, since the store lives on the shared app and may
        // still hold ids from earlier tests.
        val grant = "grant-${System.nanoTime()}"
        val fields = CardFields(
            fullName = "Ada Lovelace", jobTitle = "Engineer", company = "Acme",
            phones = listOf(LabeledValue("Work", "+90 555 000 11 22")),
            emails = listOf(LabeledValue("Work", "ada@acme.test")),
            catalogFields = mapOf("birthday" to "1815-12-10", "floor" to "3"),
            socialLinks = listOf(LabeledValue("GitHub", "github.com/ada")),
        )
        val id = sync.upsertContact(grant, fields, catalog).getOrThrow()
        assertEquals(1, rawCount(id))
        assertEquals(id, store.getSyncedRawContactId(grant))
        // The note joins the unmapped catalog field and the social link on separate lines: "floor:
        // 3" and "GitHub: github.com/ada".
        assertEquals(
            listOf(
                StructuredName.CONTENT_ITEM_TYPE to "Ada Lovelace",
                Organization.CONTENT_ITEM_TYPE to "Acme/Engineer",
                Phone.CONTENT_ITEM_TYPE to "+90 555 000 11 22",
                Email.CONTENT_ITEM_TYPE to "ada@acme.test",
                Event.CONTENT_ITEM_TYPE to "1815-12-10",
                Note.CONTENT_ITEM_TYPE to "floor: 3\nGitHub: github.com/ada",
            ),
            rows(id)
        )

        // The same raw id is returned, and only the name row remains, so an upsert replaces the
        // old rows rather than adding to them.
        assertEquals(id, sync.upsertContact(grant, CardFields(fullName = "Ada King"), catalog).getOrThrow())
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE to "Ada King"), rows(id))

        sync.removeContact(grant).getOrThrow()
        assertEquals(0, rawCount(id))
        assertEquals(emptyList<Pair<String, String>>(), rows(id))
        assertNull(store.getSyncedRawContactId(grant))
    }

    @Test
    fun withoutWriteContactsBothFail() = runBlocking {
        // Denied permission must come back as a failed Result, not a thrown exception, for both
        // upsert and remove.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        assertTrue(sync.upsertContact("g", CardFields(fullName = "X"), catalog).exceptionOrNull() is SecurityException)
        assertTrue(sync.removeContact("g").exceptionOrNull() is SecurityException)
    }
}
