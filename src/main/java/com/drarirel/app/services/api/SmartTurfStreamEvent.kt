package com.drarirel.app.services.api

/**
 * Typed events received on the smart-turf event stream.
 *
 * Each variant carries only the IDs and messages of its payload.
 */
sealed class SmartTurfStreamEvent {

    /** Stream just opened. */
    data object Connected : SmartTurfStreamEvent()

    /**
     * Doors were added to one or more of the canvasser's clusters.
     *
     * @property voterIds Every voter ID across every newly added door, all
     *   clusters flattened.
     * @property sourceClusterIds IDs of the clusters that just got new doors.
     */
    data class DoorsAdded(
        val voterIds: List<String>,
        val sourceClusterIds: List<String>,
    ) : SmartTurfStreamEvent()

    /**
     * One or more voters were released from this canvasser, with an optional
     * reason.
     */
    data class DoorsRemoved(
        val voterIds: List<String>,
        val reason: String?,
    ) : SmartTurfStreamEvent()

    /** This volunteer was reassigned, with an optional reason. */
    data class Reassigned(val reason: String?) : SmartTurfStreamEvent()

    /** The stream finished, with an optional error message. */
    data class Finished(val error: String?) : SmartTurfStreamEvent()

    /** Assignment metadata changed, with an optional reason. */
    data class AssignmentUpdated(val reason: String?) : SmartTurfStreamEvent()
}
