/*
 * Serializable map stop with coordinates, label, door counts and voters, plus completion and
 * LatLng helpers.
 */
package com.drarirel.app.models

import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

@Serializable
data class SmartTurfStop(
    val stopId: String,
    val lat: Double,
    val lng: Double,
    val label: String,
    val locationType: String = "",
    val doorCount: Int = 0,
    val completedCount: Int = 0,
    val voters: List<SmartTurfVoter> = emptyList()
) {
    /**
     * True when no voter is "pending", so an empty voter list counts as complete.
     */
    fun isComplete() = voters.none { it.status == "pending" }

    val coordinate: LatLng get() = LatLng(lat, lng)
}
