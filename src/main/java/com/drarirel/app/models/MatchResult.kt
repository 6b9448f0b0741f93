package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * The result of matching a single [PersonEntry] against voter records.
 *
 * [status], [bestMatch] and the other match details are vars so they can be updated
 * after the result is created.
 */
@Serializable
data class MatchResult(
    val personEntry: PersonEntry,
    var status: MatchStatus,
    var bestMatch: SafeVoterRecord? = null,
    var candidates: List<MatchCandidate> = emptyList(),
    var voteScore: Double? = null,
    var segment: VoterSegment? = null,
    var userConfirmed: Boolean? = null,
) {
    /** Identifier derived from the underlying [PersonEntry]. */
    val id: String get() = personEntry.id
}
