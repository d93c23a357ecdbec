// Stand-in for the device's contacts provider (ContactsContract.AUTHORITY), which Robolectric
// does not have: raw contacts and data rows in an in-memory SQLite database. Register it with
// Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY).
// Batches go through the default ContentProvider.applyBatch, so back references work as usual.
package tr.com.zenvarel.cardplease.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract

class FakeContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE $RAW (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, sourceid TEXT)")
                val dataColumns = (1..15).joinToString("") { ", data$it" }
                db.execSQL("CREATE TABLE $DATA (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT$dataColumns)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    /**
     * The real contacts provider reports a MIME type for raw contact and data URIs, but this stub
     * returns null for every URI.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Values are stored as given, with no check, unlike the real provider, which rejects a
        // data insert that lacks a raw_contact_id or mimetype.
        val id = db.insertOrThrow(table(uri), null, values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Rows are removed outright here, whereas the real provider only marks a raw contact as
        // deleted when the caller is not a sync adapter.
        val count = db.delete(table(uri), where(uri, selection), args(uri, selectionArgs))
        // Deleting a raw contact takes its data rows with it.
        db.execSQL("DELETE FROM $DATA WHERE raw_contact_id NOT IN (SELECT _id FROM $RAW)")
        return count
    }

    private fun table(uri: Uri): String = when (matcher.match(uri)) {
        RAW_ALL, RAW_ONE -> RAW
        DATA_ALL, DATA_ONE -> DATA
        else -> throw IllegalArgumentException("Unknown contacts URI: $uri")
    }

    private fun isOne(uri: Uri) = matcher.match(uri).let { it == RAW_ONE || it == DATA_ONE }

    private fun where(uri: Uri, selection: String?): String? =
        if (!isOne(uri)) selection else listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ")

    private fun args(uri: Uri, selectionArgs: Array<out String>?): Array<String>? {
        val given = selectionArgs?.toList().orEmpty()
        val all = if (isOne(uri)) listOf(ContentUris.parseId(uri).toString()) + given else given
        return all.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    private companion object {
        const val RAW = "raw_contacts"
        const val DATA = "data"
        const val RAW_ALL = 1
        const val RAW_ONE = 2
        const val DATA_ALL = 3
        const val DATA_ONE = 4
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ContactsContract.AUTHORITY, RAW, RAW_ALL)
            addURI(ContactsContract.AUTHORITY, "$RAW/#", RAW_ONE)
            addURI(ContactsContract.AUTHORITY, DATA, DATA_ALL)
            addURI(ContactsContract.AUTHORITY, "$DATA/#", DATA_ONE)
        }
    }
}
