/*
 * Reads the device's contacts through the ContentResolver, joins each contact row with its first
 * phone number and first postal address, and publishes the result through read-only StateFlows.
 * The permission flag is seeded in init from the READ_CONTACTS check and later updated by
 * onPermissionResult, which starts fetchContacts when access is granted. fetchContacts itself does
 * not check the flag, so a caller must ensure permission before calling it. search filters only
 * the last published list, so it returns an empty list until a fetch has finished.
 */
package com.drarirel.app.util

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads the device's contacts and exposes them, together with the permission and error state, as flows.
 */
class PhoneBookService(private val context: Context) {

    /**
     * Built from one contact row, with the display name split into first and last name; each
     * optional field stays null when the contact has no matching data row.
     */
    data class PhoneBookContact(
        val id: String,
        val firstName: String,
        val lastName: String,
        val phone: String? = null,
        val address: String? = null,
        val city: String? = null,
        val zip: String? = null
    ) {
        /**
         * Trimming drops the separator when one part is empty: first "Cher" with last "" gives
         * "Cher", not "Cher ".
         */
        val fullName: String get() = "$firstName $lastName".trim()
    }

    /**
     * True only if the permission was granted at construction or the most recent
     * onPermissionResult reported a grant.
     */
    private val _isAuthorized = MutableStateFlow(false)
    val isAuthorized: StateFlow<Boolean> = _isAuthorized.asStateFlow()

    private val _contacts = MutableStateFlow<List<PhoneBookContact>>(emptyList())
    val contacts: StateFlow<List<PhoneBookContact>> = _contacts.asStateFlow()

    /**
     * Null means no error. It is set by a denied permission or a failed load, and cleared only by
     * a successful fetchContacts.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * init only records the permission state and loads nothing, so fetchContacts must still be
     * called to fill contacts.
     */
    init {
        // Check initial permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            _isAuthorized.value = true
        }
    }

    suspend fun onPermissionResult(granted: Boolean) {
        _isAuthorized.value = granted
        // On denial the previously loaded contacts remain in the flow.
        if (granted) fetchContacts() else {
            _error.value = "Unable to access contacts: permission denied"
        }
    }

    suspend fun fetchContacts() {
        // Content provider queries block, so the whole load runs on the IO dispatcher instead of
        // the caller's thread.
        withContext(Dispatchers.IO) {
            val resultList = mutableListOf<PhoneBookContact>()
            try {
                val cr: ContentResolver = context.contentResolver

                // Sorting by display name ascending fixes the order of the published list.
                val cursor: Cursor? = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    arrayOf(
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                    ),
                    null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"
                )

                cursor?.use { c ->
                    val idIdx = c.getColumnIndex(ContactsContract.Contacts._ID)
                    val nameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                    val hasPhoneIdx = c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)

                    while (c.moveToNext()) {
                        val id = c.getString(idIdx)
                        val displayName = c.getString(nameIdx)
                        // Rows without an id or a name are skipped.
                        if (id == null || displayName == null) continue
                        // Splits at the first space only: "Mary Ann Lee" becomes first "Mary" and
                        // last "Ann Lee".
                        val parts = displayName.trim().split(" ", limit = 2)
                        val first = parts.getOrNull(0) ?: ""
                        val last = parts.getOrNull(1) ?: ""
                        // Only a blank display name reaches this point with both parts empty, and
                        // that row is dropped.
                        if (first.isEmpty() && last.isEmpty()) continue

                        var phoneNumber: String? = null
                        // The flag check avoids a phone query for contacts without numbers. The
                        // address query below still runs for every contact.
                        if (c.getInt(hasPhoneIdx) > 0) {
                            phoneNumber = queryPhone(cr, id)
                        }

                        val postal = queryPostalAddress(cr, id)

                        resultList.add(
                            PhoneBookContact(
                                id = id,
                                firstName = first,
                                lastName = last,
                                phone = phoneNumber,
                                address = postal.street,
                                city = postal.city,
                                zip = postal.postcode
                            )
                        )
                    }
                }
                // The list is published only after the whole cursor is read, so observers never
                // see a partial load.
                _contacts.value = resultList
                _error.value = null
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load contacts", e)
                _error.value = "Failed to load contacts: ${e.localizedMessage}"
            }
        }
    }

    fun search(query: String): List<PhoneBookContact> {
        // Case-insensitive substring match on fullName: "ann" matches "Mary Ann Lee".
        if (query.isEmpty()) return _contacts.value
        return _contacts.value.filter { it.fullName.contains(query, ignoreCase = true) }
    }

    private data class PostalAddress(val street: String?, val city: String?, val postcode: String?)

    /**
     * Returns the number from the first matching row, in whatever order the provider gives since
     * no sort order is passed. Returns null when there is no row or no cursor.
     */
    private fun queryPhone(cr: ContentResolver, contactId: String): String? {
        val phoneCursor = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            arrayOf(contactId),
            null
        )
        phoneCursor?.use { pc ->
            if (pc.moveToFirst()) {
                val phoneIdx = pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                return pc.getString(phoneIdx)
            }
        }
        return null
    }

    /**
     * Reads only the first postal row. Any field may be null, and all three are null when the
     * contact has no address.
     */
    private fun queryPostalAddress(cr: ContentResolver, contactId: String): PostalAddress {
        val addrCursor = cr.query(
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
            ),
            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
            arrayOf(contactId),
            null
        )

        var street: String? = null
        var city: String? = null
        var postcode: String? = null

        addrCursor?.use { ac ->
            if (ac.moveToFirst()) {
                val streetIdx = ac.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)
                val cityIdx = ac.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)
                val postcodeIdx = ac.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                street = ac.getString(streetIdx)
                city = ac.getString(cityIdx)
                postcode = ac.getString(postcodeIdx)
            }
        }

        return PostalAddress(street, city, postcode)
    }

    companion object {
        private const val TAG = "PhoneBookService"
    }
}
