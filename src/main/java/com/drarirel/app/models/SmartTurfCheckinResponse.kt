/*
 * Holds a session check-in result: assigned voters and stops, a completed count, a cluster index,
 * and optional cluster details such as boundary, door count, version and an already-checked-in
 * flag.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Every property except sessionId has a default, so decoding still succeeds when the others are
 * absent: lists become empty, counts zero and nullable fields null.
 */
@Serializable
data class SmartTurfCheckinResponse(
    val sessionId: String,
    val assignedVoters: List<SmartTurfVoter> = emptyList(),
    val assignedStops: List<SmartTurfStop> = emptyList(),
    val completedCount: Int = 0,
    val clusterIndex: Int = 0,
    val clusterBoundary: ClusterBoundary? = null,
    val doorCount: Int? = null,
    val clusterId: String? = null,
    val clusterVersion: Int? = null,
    val alreadyCheckedIn: Boolean? = null
)
