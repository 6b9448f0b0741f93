/*
 * Forwards one outreach update for a contact id to the view model's updateAction, a suspend call
 * that must run in a coroutine.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.viewmodels.ContactsViewModel

suspend fun updateContactOutreach(
    contactsVM: ContactsViewModel,
    contactId: String,
    contacted: Boolean,
    modelMethod: OutreachMethod?,
    modelOutcome: ContactOutcome?,
    notes: String?,
    modelVolunteer: VolunteerInterest?,
    survey: Map<String, String>?,
    followUp: String?,
) {
    // Named arguments map local names such as modelVolunteer and followUp onto updateAction's
    // parameters, so the call does not rely on parameter order. Nulls are passed on unchanged.
    contactsVM.updateAction(
        contactId,
        contacted,
        outreachMethod = modelMethod,
        contactOutcome = modelOutcome,
        notes = notes,
        volunteerInterest = modelVolunteer,
        surveyResponses = survey,
        followUpDate = followUp,
    )
}
