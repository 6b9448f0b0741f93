/*
 * Stores one voter's nearby-outreach details as a kotlinx-serializable value with a default for
 * every field, so partial input still decodes; the derived completed flag reports whether any
 * answer was filled in.
 */
package com.drarirel.app.util

import kotlinx.serialization.Serializable

/**
 * Only contacted and the answer fields decide completed, not voterKey, nearbyId, surveyVersion or
 * updatedAtEpochMs. Blank notes or followUpDate count as empty, but an empty-string
 * outreachMethod, contactOutcome or volunteerInterest counts as recorded, since those are checked
 * only for null.
 */
@Serializable
data class NearbyOutreachRecord(
    val voterKey: String = "",
    val nearbyId: String? = null,
    val contacted: Boolean = false,
    val outreachMethod: String? = null,
    val contactOutcome: String? = null,
    val notes: String? = null,
    val volunteerInterest: String? = null,
    val surveyResponses: Map<String, String> = emptyMap(),
    val followUpDate: String? = null,
    val surveyVersion: String = NEARBY_SURVEY_VERSION,
    val updatedAtEpochMs: Long = 0L,
) {
    // True once any outreach detail has been recorded for this voter.
    val completed: Boolean
        get() = contacted || outreachMethod != null || contactOutcome != null ||
            !notes.isNullOrBlank() || volunteerInterest != null || surveyResponses.isNotEmpty() ||
            !followUpDate.isNullOrBlank()
}
