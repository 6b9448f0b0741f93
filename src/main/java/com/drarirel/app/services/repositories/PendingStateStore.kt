/*
 * Keeps local writes that still await the server in a preferences DataStore, one JSON list of
 * records per string key. readBucket decodes the current snapshot, read through a small flow
 * wrapper. writeBucket, clearAll and the legacy removal each run inside DataStore.edit, which
 * applies the change as one transaction. Both directions use ApiClient.jsonCodec, so records
 * round-trip only while they agree.
 */
package com.drarirel.app.services.repositories

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.drarirel.app.services.api.ApiClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Top-level delegate, so every PendingStateStore shares one DataStore for this file name, whatever
 * Context it is given.
 */
internal val Context.pendingStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "pending_canvass_writes")

/**
 * The canonical store of local writes that still have to reach the server: one bucket (a JSON list
 * of records) per entity type and campaign scope.
 */
class PendingStateStore(private val context: Context) {

    @Serializable
    enum class SyncStatus { PENDING, AWAITING_CONFIRMATION, FAILED_RETRY, SYNCED }

    @Serializable
    data class PendingStateRecord(
        val entityType: String,
        val scopeKey: String,
        val entityId: String,
        val payloadJson: String,
        val idempotencyKey: String,
        val syncStatus: SyncStatus,
        val updatedAtEpochMs: Long,
    )

    private val dataStore: DataStore<Preferences> get() = context.pendingStateDataStore

    // Example: entityType "contact" and scopeKey "c7" give the key "contact:c7".
    private fun bucketKey(entityType: String, scopeKey: String) = stringPreferencesKey("$entityType:$scopeKey")

    /** The bucket's records; empty when it is absent or can't be decoded. */
    suspend fun readBucket(entityType: String, scopeKey: String): List<PendingStateRecord> {
        // first() takes one snapshot and stops collecting; an absent key gives null and so an
        // empty list.
        val raw = PendingStateStoreReadBucketFlow(dataStore.data, bucketKey(entityType, scopeKey)).first() ?: return emptyList()
        // Undecodable JSON also yields an empty list instead of throwing, the same result as an
        // absent bucket.
        return runCatching {
            ApiClient.jsonCodec.decodeFromString(ListSerializer(PendingStateRecord.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    suspend fun writeBucket(entityType: String, scopeKey: String, records: List<PendingStateRecord>) {
        // Fully qualified so the call reaches the top-level helper rather than this member of the
        // same name.
        dataStore.edit { prefs -> com.drarirel.app.services.repositories.writeBucket(prefs, records, bucketKey(entityType, scopeKey)) }
    }

    suspend fun clearAll() {
        // Drops every key in this file, buckets and the legacy entry alike.
        dataStore.edit(::clearAllPreferences)
    }

    fun listStoredKeys(): Flow<Map<Preferences.Key<*>, Any>> = PendingStateStoreListStoredKeysFlow(dataStore.data)

    /** The JSON list of canvass writes kept under one key before the buckets existed. */
    fun readLegacyCanvassMutations(): Flow<String?> =
        PendingStateStoreReadLegacyCanvassMutationsFlow(dataStore.data, LEGACY_CANVASS_MUTATIONS_KEY)

    suspend fun removeLegacyCanvassMutations() {
        dataStore.edit { prefs -> removeLegacyCanvassMutations(prefs, LEGACY_CANVASS_MUTATIONS_KEY) }
    }

    companion object {
        /**
         * Bucket keys always contain a colon and this one has none, so they never collide.
         */
        private val LEGACY_CANVASS_MUTATIONS_KEY = stringPreferencesKey("canvass_mutations")
    }
}
