/*
 * Carries match results with optional timing and counts, and absent optional fields decode as
 * null.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class MatchResponseBody(
    val results: List<MatchResult>,
    val processingTimeMs: Int? = null,
    val processedCount: Int? = null,
    val chunkCount: Int? = null
)
