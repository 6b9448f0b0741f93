package com.drarirel.app.services.repositories

import com.drarirel.app.models.ContactsResponse
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ConfirmMatchBody
import com.drarirel.app.services.api.ContactEndpoints
import com.drarirel.app.services.api.CreateContactBody
import com.drarirel.app.services.api.UpdateActionBody

/** The signed-in user's contacts in the active campaign, with their match and outreach state. */
class ContactRepository {

    /**
     * Each call makes a fresh request; this class keeps no copy of the contacts between calls.
     */
    suspend fun fetchContacts(): ContactsResponse = ApiClient.request(ContactEndpoints.list)

    /** Creates the contact and returns it as sent, under the id the server gave it. */
    suspend fun createContact(body: CreateContactBody): PersonEntry {
        // Only the id is read from the answer. Every other field of the returned entry comes from
        // [body].
        val response: CreateContactResponse = ApiClient.request(ContactEndpoints.create(body))
        return PersonEntry(
            id = response.id,
            firstName = body.firstName,
            lastName = body.lastName,
            phone = body.phone,
            address = body.address,
            city = body.city,
            zip = body.zip,
            age = body.age,
            ageRange = body.ageRange,
            gender = body.gender,
            category = RelationshipCategory.fromApiValue(body.category),
            entryMethod = body.entryMethod,
            // The server answers no creation time: the time of saving, in seconds as it counts them.
            createdAt = (System.currentTimeMillis() / 1000).toInt(),
        )
    }

    suspend fun updateAction(contactId: String, body: UpdateActionBody) {
        ApiClient.requestVoid(ContactEndpoints.updateAction(contactId, body))
    }

    /** [status] is "confirmed" (with the chosen candidate's index) or "unmatched". */
    suspend fun confirmMatch(contactId: String, status: String, selectedIndex: Int?) {
        // Both values go into the body as given. With "unmatched", callers pass null for
        // [selectedIndex].
        ApiClient.requestVoid(ContactEndpoints.confirmMatch(contactId, ConfirmMatchBody(status, selectedIndex)))
    }

    suspend fun deleteContact(contactId: String) {
        ApiClient.requestVoid(ContactEndpoints.delete(contactId))
    }
}
