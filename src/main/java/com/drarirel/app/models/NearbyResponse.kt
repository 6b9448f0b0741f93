/*
 * A serializable nearby-voter result in which only voters is required; every other field defaults
 * to null when absent.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class NearbyResponse(
    val voters: List<SafeVoterRecord>,
    val total: Int? = null,
    val hasMore: Boolean? = null,
    val address: String? = null,
    val zip: String? = null,
    val centerLat: Double? = null,
    val centerLng: Double? = null,
)
