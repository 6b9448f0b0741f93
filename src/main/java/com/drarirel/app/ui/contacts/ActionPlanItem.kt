package com.drarirel.app.ui.contacts

import com.drarirel.app.models.VolunteerInterest

/**
 * A single action plan item for a contact, with its outreach log and voter match.
 */
data class ActionPlanItem(
    val id: String = "",
    val contactId: String = "",
    val contacted: Boolean = false,
    val outreachMethod: OutreachMethod? = null,
    val contactOutcome: ContactOutcome? = null,
    val notes: String? = null,
    val volunteerInterest: VolunteerInterest? = null,
    val surveyResponses: Map<String, String>? = null,
    val followUpDate: String? = null,
    val matchResult: MatchResult = MatchResult(),
)
