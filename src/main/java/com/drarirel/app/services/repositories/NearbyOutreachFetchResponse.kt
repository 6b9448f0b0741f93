/*
 * Wraps decoded NearbyOutreachRecord entries; the outreach field has no default, so it must be
 * present.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.util.NearbyOutreachRecord
import kotlinx.serialization.Serializable

@Serializable
data class NearbyOutreachFetchResponse(
    val outreach: List<NearbyOutreachRecord>
)
