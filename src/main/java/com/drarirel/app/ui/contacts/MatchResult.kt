/*
 * Outcome of matching one PersonEntry to voter records: a status, an optional segment and best
 * match, and the candidate list.
 */
package com.drarirel.app.ui.contacts

import com.drarirel.app.models.PersonEntry

/**
 * All defaults give an UNMATCHED result with blank names, the value ActionPlanItem starts with.
 */
data class MatchResult(
    val id: String = "",
    val personEntry: PersonEntry = PersonEntry(id = "", firstName = "", lastName = ""),
    val status: MatchStatus = MatchStatus.UNMATCHED,
    val segment: VoterSegment? = null,
    val bestMatch: SafeVoterRecord? = null,
    val candidates: List<MatchCandidate> = emptyList(),
)
