/*
 * One scored voter-record candidate, with its confidence, the matched-on labels and optional
 * reasoning text; MatchCandidate() gives an empty, zero-score, LOW candidate.
 */
package com.drarirel.app.ui.contacts

data class MatchCandidate(
    val voterRecord: SafeVoterRecord = SafeVoterRecord(),
    val score: Double = 0.0,
    val confidenceLevel: ConfidenceLevel = ConfidenceLevel.LOW,
    val matchedOn: List<String> = emptyList(),
    val aiReasoning: String? = null,
)
