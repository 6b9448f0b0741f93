/*
 * A serializable record of a turf session, linking ids and status to an optional cluster with its
 * voters, stops, boundary and counts.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the decoded input.
 */
@Serializable
data class SmartTurfSessionResponse(
    val sessionId: String,
    val eventId: String,
    val status: String,
    val clusterId: String? = null,
    val clusterVersion: Int = 1,
    val assignedVoters: List<SmartTurfVoter> = emptyList(),
    val assignedStops: List<SmartTurfStop> = emptyList(),
    val completedCount: Int = 0,
    val clusterBoundary: ClusterBoundary? = null,
    val doorCount: Int = 0
)
