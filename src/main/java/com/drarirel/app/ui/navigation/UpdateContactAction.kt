package com.drarirel.app.ui.navigation

import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.viewmodels.ContactsViewModel

/**
 * Marks the detail person as contacted with the given outcome; method, notes and other fields are
 * not passed.
 */
suspend fun updateContactAction(
    contactsVM: ContactsViewModel,
    detailPerson: PersonEntry,
    modelOutcome: ContactOutcome,
) {
    contactsVM.updateAction(detailPerson.id, true, contactOutcome = modelOutcome)
}
