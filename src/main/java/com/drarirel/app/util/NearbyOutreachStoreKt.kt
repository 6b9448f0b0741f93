@file:JvmName("NearbyOutreachStoreKt")

package com.drarirel.app.util

import com.drarirel.app.models.SafeVoterRecord

const val NEARBY_SURVEY_VERSION: String = "Survey v1"

fun nearbyVoterKey(voter: SafeVoterRecord): String {
    // A non-empty nearbyId takes precedence over the name and address fields.
    voter.nearbyId?.takeIf { it.isNotEmpty() }?.let { return it }
    // Fallback key, e.g. " Ann ", "Lee", "1  Main St", "02139" gives "ann|lee|1 main st|02139".
    return listOf(
        voter.firstName,
        voter.lastName,
        voter.residentialAddress,
        voter.zip,
    ).joinToString("|") { value ->
        value.trim().lowercase().replace(Regex("\\s+"), " ")
    }
}

// Newer incoming records always win; otherwise the incoming record is applied only when it
// answers a request made no earlier than the stored record's last update.
fun shouldApplyNearbyOutreachRecord(
    current: NearbyOutreachRecord?,
    incoming: NearbyOutreachRecord,
    requestUpdatedAtEpochMs: Long? = null,
): Boolean {
    if (current == null) return true
    if (incoming.updatedAtEpochMs > current.updatedAtEpochMs) return true
    // Equal timestamps pass only with a request time lying between the stored and incoming
    // updates.
    return requestUpdatedAtEpochMs != null &&
        current.updatedAtEpochMs <= requestUpdatedAtEpochMs &&
        incoming.updatedAtEpochMs >= requestUpdatedAtEpochMs
}
