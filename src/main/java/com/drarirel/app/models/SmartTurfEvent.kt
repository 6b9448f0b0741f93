/*
 * Serializable event record holding location, cluster and door counts and an optional session,
 * with derived availability and location text.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class SmartTurfEvent(
    val id: String,
    val title: String,
    val startTime: String? = null,
    val locationName: String? = null,
    val locationAddress: String? = null,
    val locationCity: String? = null,
    val locationState: String? = null,
    val passNumber: Int = 1,
    val totalClusters: Int = 0,
    val availableClusters: Int = 0,
    val totalDoors: Int = 0,
    val availableDoors: Int = 0,
    val activeSession: ActiveSession? = null
) {
    @Serializable
    data class ActiveSession(
        val status: String,
        val completedCount: Int
    )

    /**
     * True with open clusters or any session, even when no clusters are available.
     */
    val hasAvailability: Boolean
        get() = availableClusters > 0 || activeSession != null

    /**
     * Joins the non-blank name, city and state with commas, e.g. "Park, Austin"; null if none
     * remain.
     */
    val locationDisplay: String?
        get() = listOfNotNull(locationName, locationCity, locationState)
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifEmpty { null }
}
