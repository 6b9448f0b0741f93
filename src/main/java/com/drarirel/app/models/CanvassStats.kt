/*
 * Serializable canvassing counters; reachedTotal defaults to zero when omitted, and empty gives
 * all-zero counts.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class CanvassStats(
    val total: Int,
    val reachedTotal: Int = 0,
    val knockedToday: Int,
    val activeVolunteers: Int,
) {
    companion object {
        val empty = CanvassStats(0, 0, 0, 0)
    }
}
