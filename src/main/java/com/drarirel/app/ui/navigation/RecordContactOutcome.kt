/*
 * Marks a person's contact as reached and stores the chosen outcome through the contacts view
 * model.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.viewmodels.ContactsViewModel

internal suspend fun recordContactOutcome(contactsVM: ContactsViewModel, person: PersonEntry, modelOutcome: ContactOutcome) {
    // The person's id is used as the contact id.
    contactsVM.updateAction(
        contactId = person.id,
        contacted = true,
        contactOutcome = modelOutcome
    )
}
