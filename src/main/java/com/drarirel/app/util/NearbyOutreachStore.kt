/*
 * Keeps nearby-outreach records on the device as one JSON map, keyed by voter key, in a single
 * SharedPreferences entry. Each read decodes the whole map, and each save decodes it, replaces one
 * entry and writes the whole map back. nearbyVoterKey derives the lookup key, and
 * shouldApplyNearbyOutreachRecord decides whether an incoming record may replace the stored one.
 */
package com.drarirel.app.util

import android.content.Context
import android.content.SharedPreferences
import com.drarirel.app.ThresholdApp
import com.drarirel.app.models.SafeVoterRecord
import com.drarirel.app.services.api.ApiClient
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString

object NearbyOutreachStore {
    private const val PREFS_NAME = "nearby_outreach"
    private const val RECORDS_KEY = "records"

    private fun prefs(context: Context = ThresholdApp.instance): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadAll(context: Context = ThresholdApp.instance): Map<String, NearbyOutreachRecord> {
        // No stored entry yields an empty map.
        val raw = prefs(context).getString(RECORDS_KEY, null) ?: return emptyMap()
        return try {
            ApiClient.jsonCodec.decodeFromString(
                MapSerializer(String.serializer(), NearbyOutreachRecord.serializer()),
                raw
            )
        } catch (e: Exception) {
            // A decode failure also yields an empty map, so the next save writes only the new
            // record over the unreadable data.
            emptyMap()
        }
    }

    fun load(voter: SafeVoterRecord, context: Context = ThresholdApp.instance): NearbyOutreachRecord? =
        loadAll(context)[nearbyVoterKey(voter)]

    fun save(record: NearbyOutreachRecord, context: Context = ThresholdApp.instance) {
        val next = loadAll(context).toMutableMap().apply {
            // An earlier record with the same voterKey is replaced.
            put(record.voterKey, record)
        }
        prefs(context).edit()
            .putString(RECORDS_KEY, ApiClient.jsonCodec.encodeToString(next))
            .apply()
    }

    fun clearAll(context: Context = ThresholdApp.instance) {
        prefs(context).edit().remove(RECORDS_KEY).apply()
    }
}

const val NEARBY_SURVEY_VERSION: String = "Survey v1"

fun nearbyVoterKey(voter: SafeVoterRecord): String {
    // A non-empty nearbyId is used as-is; otherwise each field is trimmed, lowercased and has
    // whitespace runs collapsed, e.g. " Ann ", "Lee", "1  Main St", "12345" gives "ann|lee|1 main
    // st|12345".
    voter.nearbyId?.takeIf { it.isNotEmpty() }?.let { return it }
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
    // At this point incoming is not newer than current, so this holds only when all three
    // timestamps are equal: 100, 100, 100 applies, while request 99 does not.
    return requestUpdatedAtEpochMs != null &&
        current.updatedAtEpochMs <= requestUpdatedAtEpochMs &&
        incoming.updatedAtEpochMs >= requestUpdatedAtEpochMs
}
