/*
 * Adds a voter as a new contact through the contacts view model, using the matching person entry
 * to fill gaps in the voter's data.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.models.SafeVoterRecord
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.viewmodels.ContactsViewModel

internal suspend fun addVoterAsContact(contactsVM: ContactsViewModel, voter: SafeVoterRecord, person: PersonEntry) {
    // Each name falls back to the person's value only when the voter's is blank or whitespace,
    // while phone, address, city and zip come only from the voter and category only from the
    // person.
    contactsVM.addContact(
        firstName = voter.firstName.ifBlank { person.firstName },
        lastName = voter.lastName.ifBlank { person.lastName },
        phone = voter.phone,
        address = voter.residentialAddress,
        city = voter.city,
        zip = voter.zip,
        category = person.category
    )
}
