/*
 * Stand-in for the phone's contacts database (the ContactsContract provider), which is the
 * device's and which Robolectric doesn't have. Declared only in the manifest Robolectric reads
 * (src/test/AndroidManifest-additions.xml); a run adds the people the phone book holds.
 */
package stubs.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Contacts

/**
 * Answers contact, phone and postal queries from one shared in-memory list. Phone and postal rows
 * are matched only on the first selection argument, the selection text and sort order are ignored,
 * and contacts always come sorted by name. Unlike the device's provider, inserts return null, and
 * updates and deletes change nothing.
 */
class ContactsProviderStandIn : ContentProvider() {

    data class Person(val id: String, val displayName: String, val phone: String?, val street: String?, val city: String?, val zip: String?)

    companion object {
        private val people = mutableListOf<Person>()

        fun add(displayName: String, phone: String? = null, street: String? = null, city: String? = null, zip: String? = null) =
            synchronized(people) { people += Person((people.size + 1).toString(), displayName, phone, street, city, zip) }

        fun clear() = synchronized(people) { people.clear() }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: emptyArray()
        val rows = synchronized(people) { people.toList() }
        val cursor = MatrixCursor(columns)
        // Phone and postal rows are asked for one contact at a time ("contact_id = ?").
        val forContact = selectionArgs?.firstOrNull()
        when (uri) {
            Contacts.CONTENT_URI -> rows.sortedBy { it.displayName }.forEach { p ->
                cursor.addRow(columns.map { column ->
                    when (column) {
                        Contacts._ID -> p.id
                        Contacts.DISPLAY_NAME -> p.displayName
                        Contacts.HAS_PHONE_NUMBER -> if (p.phone != null) 1 else 0
                        else -> null
                    }
                })
            }
            Phone.CONTENT_URI -> rows.filter { it.id == forContact && it.phone != null }.forEach { p ->
                cursor.addRow(columns.map { if (it == Phone.NUMBER) p.phone else null })
            }
            StructuredPostal.CONTENT_URI -> rows.filter { it.id == forContact && it.street != null }.forEach { p ->
                cursor.addRow(columns.map { column ->
                    when (column) {
                        StructuredPostal.STREET -> p.street
                        StructuredPostal.CITY -> p.city
                        StructuredPostal.POSTCODE -> p.zip
                        else -> null
                    }
                })
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
