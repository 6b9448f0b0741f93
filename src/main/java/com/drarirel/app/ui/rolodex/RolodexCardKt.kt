package com.drarirel.app.ui.rolodex

import androidx.compose.runtime.MutableState
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.VolunteerInterest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Event handlers for the rolodex card: the phone and text actions, the interest picker and the save
// handler. The card itself is declared in the other part of this file.

// ---------------------------------------------------------------------------
// Handlers
// ---------------------------------------------------------------------------

private fun callPerson(onCall: (String) -> Unit, person: PersonEntry) {
    // Throws if phone is null, so this must only be reachable when the person has a phone number.
    onCall(person.phone!!)
}

private fun textPerson(onText: (String) -> Unit, person: PersonEntry) {
    // A missing phone is passed on as an empty string instead of failing.
    onText(person.phone ?: "")
}

private fun selectVolunteerInterest(
    interest: VolunteerInterest,
    volunteerInterest: MutableState<VolunteerInterest>,
) {
    volunteerInterest.value = interest
}

private fun saveCard(
    onSave: (OutreachMethod, ContactOutcome, String?, VolunteerInterest, Map<String, String>?, String?) -> Unit,
    isSaving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    surveyResponses: MutableState<Map<String, String>>,
    followUpDateMillis: MutableState<Long?>,
    selectedMethod: MutableState<OutreachMethod>,
    selectedOutcome: MutableState<ContactOutcome>,
    notes: MutableState<String>,
    volunteerInterest: MutableState<VolunteerInterest>,
) {
    isSaving.value = true
    saveError.value = null
    // An empty response map is sent as null, so the receiver sees no survey data rather than an
    // empty set.
    val responsesToSave = surveyResponses.value.ifEmpty { null }
    // Follow-up date is sent as an ISO-8601 timestamp in UTC
    val followUpStr = followUpDateMillis.value?.let { millis ->
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The 'Z' in the pattern is a literal, so the zone must be UTC for it to be true. For
        // example, 0 millis formats as 1970-01-01T00:00:00.000Z.
        format.timeZone = TimeZone.getTimeZone("UTC")
        format.format(Date(millis))
    }
    onSave(
        selectedMethod.value,
        selectedOutcome.value,
        notes.value.ifBlank { null },
        volunteerInterest.value,
        responsesToSave,
        followUpStr,
    )
    // The flag is cleared as soon as onSave returns, so it only spans work done synchronously
    // inside that call.
    isSaving.value = false
}
