/*
 * Serializable result holding a success flag, an outreach record, and optional applied and stale
 * markers.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.util.NearbyOutreachRecord
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing applied key becomes true and a missing stale key becomes null.
 */
@Serializable
data class NearbyOutreachSaveResponse(
    val success: Boolean,
    val outreach: NearbyOutreachRecord,
    val applied: Boolean = true,
    val stale: Boolean? = null,
)
