/*
 * Pairs one candidate voter record with its match score, confidence level, matched field names and
 * optional AI assessment text.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * The two AI fields default to null, so serialized input may leave them out.
 */
@Serializable
data class MatchCandidate(
    val voterRecord: SafeVoterRecord,
    val score: Double,
    val confidenceLevel: ConfidenceLevel,
    val matchedOn: List<String>,
    // Optional AI assessment of the match.
    val aiConfidence: String? = null,
    val aiReasoning: String? = null,
)
