/*
 * Groups person entries, match results and action plan items into one serializable object, with
 * none of the three lists nullable.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ContactsResponse(
    val personEntries: List<PersonEntry>,
    val matchResults: List<MatchResult>,
    val actionPlanState: List<ActionPlanItem>
)
