package com.drarirel.app.models

import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

// Voter entry in a smart turf list. Property names are used as the
// serialized field names.
@Serializable
data class SmartTurfVoter(
    val voterId: String,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val address: String = "",
    val name: String = "",
    val party: String? = null,
    val status: String = "pending",
    val supportLevel: String? = null,
    val houseNum: Int? = null,
    val street: String? = null,
    val side: String? = null
) {
    /**
     * Built fresh on each access from lat and lng; with the 0.0 defaults an entry lacking
     * coordinates maps to LatLng(0.0, 0.0).
     */
    val coordinate: LatLng get() = LatLng(lat, lng)
    /**
     * Exact, case-sensitive match, so only the default "pending" status counts.
     */
    val isPending: Boolean get() = status == "pending"
}
