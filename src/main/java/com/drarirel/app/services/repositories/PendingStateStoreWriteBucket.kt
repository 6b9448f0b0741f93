package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

import com.drarirel.app.services.api.ApiClient

/**
 * Mutation body for `writeBucket`.
 * An empty bucket removes the key.
 * A non-empty bucket is serialized with `ApiClient.jsonCodec` and written as the JSON string.
 */
internal fun writeBucket(
    prefs: MutablePreferences,
    records: List<PendingStateStore.PendingStateRecord>,
    key: Preferences.Key<String>,
) {
    // Removing the key instead of storing an empty list means readers get null, not "[]", for an
    // empty bucket.
    if (records.isEmpty()) {
        prefs.remove(key)
    } else {
        // The whole list is re-encoded on each write. Readers must decode with the same list
        // serializer and codec.
        prefs[key] = ApiClient.jsonCodec.encodeToString(kotlinx.serialization.builtins.ListSerializer(PendingStateStore.PendingStateRecord.serializer()), records)
    }
}
