/*
 * Holds an editable outreach form as Compose state and tracks save bookkeeping across editing
 * sessions. fromRecord builds a draft from a stored record, mapping loosely formatted strings onto
 * enums and dropping any value it cannot match. beginSession resets the per-session flag, so only
 * the first onSaveDispatched after it returns true. markPendingFlush sets a flag that the next
 * onSaveDispatched clears.
 */
package com.drarirel.app.ui.nearby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.util.NearbyOutreachRecord

internal class NearbyOutreachDraft(
    outreachMethod: OutreachMethod? = null,
    contactOutcome: ContactOutcome? = null,
    notes: String = "",
    volunteerInterest: VolunteerInterest? = null,
    surveyResponses: Map<String, String> = emptyMap(),
    stepIndex: Int = 0,
) {
    /**
     * Each form property is backed by snapshot state, so composables that read it recompose when
     * it changes.
     */
    var outreachMethod by mutableStateOf(outreachMethod)
    var contactOutcome by mutableStateOf(contactOutcome)
    var notes by mutableStateOf(notes)
    var volunteerInterest by mutableStateOf(volunteerInterest)
    var surveyResponses by mutableStateOf(surveyResponses)
    var stepIndex by mutableIntStateOf(stepIndex)

    /**
     * Not observable state; the first onSaveDispatched sets it, and only beginSession resets it.
     */
    private var versionBumpedThisSession = false
    /**
     * Callers can read this, but only markPendingFlush sets it and only onSaveDispatched clears
     * it.
     */
    var hasPendingFlush = false
        private set

    fun beginSession() {
        versionBumpedThisSession = false
    }

    fun markPendingFlush() {
        hasPendingFlush = true
    }

    // Returns true only for the first save dispatched in the current session.
    fun onSaveDispatched(): Boolean {
        hasPendingFlush = false
        val isFirstSave = !versionBumpedThisSession
        versionBumpedThisSession = true
        return isFirstSave
    }

    companion object {
        fun fromRecord(record: NearbyOutreachRecord?): NearbyOutreachDraft {
            // Both the uppercase enum names and lowercase forms map, and "one-on-one" maps to
            // IN_PERSON; any other string, or a null record or method, gives null.
            val method = record?.outreachMethod?.let { value ->
                when (value) {
                    "CALL", "call" -> OutreachMethod.CALL
                    "TEXT", "text" -> OutreachMethod.TEXT
                    "IN_PERSON", "one-on-one" -> OutreachMethod.IN_PERSON
                    "SOCIAL", "social" -> OutreachMethod.SOCIAL
                    else -> null
                }
            }

            // Accept both enum names and their lowercase hyphenated form.
            val outcome = ContactOutcome.entries.firstOrNull { it.name == record?.contactOutcome }
                ?: ContactOutcome.entries.firstOrNull {
                    it.name.lowercase().replace("_", "-") == record?.contactOutcome
                }

            // Volunteer interest matches exact enum names only; no lowercase form is accepted.
            val interest = VolunteerInterest.entries.firstOrNull { it.name == record?.volunteerInterest }

            // stepIndex always restarts at 0 whatever the record holds, and both session flags
            // start cleared.
            return NearbyOutreachDraft(
                outreachMethod = method,
                contactOutcome = outcome,
                notes = record?.notes.orEmpty(),
                volunteerInterest = interest,
                surveyResponses = record?.surveyResponses ?: emptyMap(),
                stepIndex = 0,
            )
        }
    }
}
