/*
 * Two overloads that hand contact updates straight to the view model's updateAction. One marks a
 * person as contacted with just an outcome; the other forwards every outreach field. Both suspend,
 * so callers must run them in a coroutine.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.viewmodels.ContactsViewModel

suspend fun updateContactAction(
    contactsVM: ContactsViewModel,
    detailPerson: PersonEntry,
    modelOutcome: ContactOutcome,
) {
    // Contacted is always true here and only the outcome is named, so every other parameter takes
    // updateAction's default.
    contactsVM.updateAction(detailPerson.id, true, contactOutcome = modelOutcome)
}

internal suspend fun updateContactAction(
    contactsVM: ContactsViewModel,
    contactId: String,
    contacted: Boolean,
    modelMethod: OutreachMethod?,
    modelOutcome: ContactOutcome?,
    notes: String?,
    volunteerInterest: VolunteerInterest?,
    survey: Map<String, String>?,
    followUpDateStr: String?
) {
    // Arguments are passed by position, so their order must match updateAction's parameter order.
    contactsVM.updateAction(contactId, contacted, modelMethod, modelOutcome, notes, volunteerInterest, survey, followUpDateStr)
}
