/*
 * Wraps a match result with mutable outreach and recruitment tracking fields, all optional except
 * contacted.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ActionPlanItem(
    val matchResult: MatchResult,

    // Outreach tracking
    var contacted: Boolean,
    var contactedDate: String? = null,
    var outreachMethod: OutreachMethod? = null,
    var contactOutcome: ContactOutcome? = null,
    var followUpDate: String? = null,
    var notes: String? = null,

    // Recruitment tracking
    var volunteerInterest: VolunteerInterest? = null,
    var recruitedDate: String? = null,
    var surveyResponses: Map<String, String>? = null
) {
    /**
     * Has no backing field, so kotlinx.serialization leaves it out and each read returns
     * matchResult's id.
     */
    val id: String get() = matchResult.id
}
