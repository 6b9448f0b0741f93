/*
 * Keeps each campaign's canvass state: network calls for households and knocks, a JSON file cache
 * of the last household list, stats in SharedPreferences, and the offline knock queue in
 * PendingStateStore. Every storage key, bucket and cache file name carries scopeKey, which is
 * derived from TokenManager.activeCampaignId, so a campaign switch moves all later reads and
 * writes to that campaign's storage. Every queue read goes through loadOfflineQueue, which moves
 * older storage forms into the store on first read. Every queue write here goes through
 * saveOfflineQueue, which writes the full list. Store calls block the calling thread through
 * runBlocking.
 */
package com.drarirel.app.services.repositories

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.drarirel.app.ThresholdApp
import com.drarirel.app.models.CanvassStats
import com.drarirel.app.models.ClientMutationMetadata
import com.drarirel.app.models.Household
import com.drarirel.app.models.HouseholdsResponse
import com.drarirel.app.models.KnockResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.CanvassEndpoints
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.MobileTelemetry
import com.drarirel.app.viewmodels.CanvassLogic
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonArray

/**
 * Door-to-door canvassing: the households near the volunteer, their local cache, and the offline
 * queue of knocks. A knock is queued (PENDING) before it is sent, waits as AWAITING_CONFIRMATION
 * until fetched households echo it, and becomes FAILED_RETRY when sending fails.
 */
class CanvassRepository {

    /**
     * The queued form of a knock. The client mutation fields are nullable so entries without them
     * still decode. submitFullSnapshot asserts them non-null after normalizeEnqueuedEntry. A null
     * queueStatus is stored as PENDING.
     */
    @Serializable
    data class OfflineKnock(
        val voterId: String,
        val status: String,
        val subStatus: String? = null,
        val note: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val idempotencyKey: String,
        val surveyResponses: Map<String, String>? = null,
        val action: OfflineKnockAction = OfflineKnockAction.RECORD,
        val pendingId: String? = null,
        val queueStatus: OfflineKnockStatus? = null,
        val preserveExistingFieldsWhenOmitted: Boolean = false,
        val clientMutationId: String? = null,
        val clientSequence: Long? = null,
        val clientDeviceId: String? = null,
        val clientCreatedAtEpochMs: Long? = null,
        val createdAtEpochMs: Long? = null,
    )

    /**
     * In saveOfflineQueue these map one-to-one onto PendingStateStore.SyncStatus, with null going
     * to PENDING.
     */
    @Serializable
    enum class OfflineKnockStatus { PENDING, AWAITING_CONFIRMATION, FAILED_RETRY }

    /**
     * RESET goes to the reset endpoint, which takes only the voter id, the idempotency key and the
     * client mutation fields; status, note, location and survey answers are not sent.
     */
    @Serializable
    enum class OfflineKnockAction { RECORD, RESET }

    @Serializable
    enum class DesiredSyncStatus { PENDING, CONFIRMING, SYNCED, FAILED }

    /** A door's canvass state as the volunteer left it (or as the server has it). */
    @Serializable
    data class PersistedSnapshot(
        val status: String,
        val subStatus: String? = null,
        val note: String? = null,
        val surveyResponses: Map<String, String>? = null,
        val lat: Double? = null,
        val lng: Double? = null,
    )

    /** How a queued knock is kept in the pending-state store: one record per voter. */
    @Serializable
    data class DesiredContactRecord(
        val voterId: String,
        val serverState: PersistedSnapshot? = null,
        val localState: PersistedSnapshot,
        val syncStatus: DesiredSyncStatus,
        val lastSyncError: String? = null,
        val updatedAtEpochMs: Long,
        val idempotencyKey: String,
        val pendingId: String? = null,
        val preserveExistingFieldsWhenOmitted: Boolean = false,
        val clientMutationId: String? = null,
        val clientSequence: Long? = null,
        val clientDeviceId: String? = null,
        val clientCreatedAtEpochMs: Long? = null,
    )

    /**
     * Getters, not stored values: each use reads ThresholdApp.instance again and reopens the prefs
     * file by name.
     */
    private val context get() = ThresholdApp.instance
    private val prefs: SharedPreferences get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Lazy, so the store is built on the first queue access rather than when the repository is
     * created.
     */
    private val pendingStateStore: PendingStateStore by lazy { PendingStateStore(context) }

    /**
     * Read on every access, so no new repository is needed after a campaign switch for later calls
     * to use the new campaign's keys.
     */
    private val campaignId: String? get() = TokenManager.activeCampaignId
    private val scopeKey: String get() = CanvassOfflineQueueLogic.campaignKeySuffix(campaignId)

    // ── Network ────────────────────────────────────────────────────────────────

    suspend fun fetchHouseholds(lat: Double, lng: Double, pageSize: Int = 100): HouseholdsResponse =
        ApiClient.request(CanvassEndpoints.households(lat, lng, limit = pageSize))

    /** Sends a queued knock as it stands: a record, or a reset for a door set back to unvisited. */
    suspend fun submitFullSnapshot(knock: OfflineKnock): KnockResponse {
        // The endpoint fields below come from the normalized entry, not the raw knock, and the
        // non-null assertions apply to that normalized copy.
        val entry = CanvassOfflineQueueLogic.normalizeEnqueuedEntry(knock)
        val endpoint = if (entry.action == OfflineKnockAction.RESET) {
            CanvassEndpoints.reset(
                voterId = entry.voterId,
                idempotencyKey = entry.idempotencyKey,
                clientMutationId = entry.clientMutationId!!,
                clientSequence = entry.clientSequence!!,
                clientDeviceId = entry.clientDeviceId!!,
                clientCreatedAtEpochMs = entry.clientCreatedAtEpochMs!!,
            )
        } else {
            CanvassEndpoints.record(
                voterId = entry.voterId,
                status = entry.status,
                subStatus = entry.subStatus,
                note = entry.note,
                lat = entry.lat,
                lng = entry.lng,
                idempotencyKey = entry.idempotencyKey,
                surveyResponses = entry.surveyResponses,
                clientMutationId = entry.clientMutationId!!,
                clientSequence = entry.clientSequence!!,
                clientDeviceId = entry.clientDeviceId!!,
                clientCreatedAtEpochMs = entry.clientCreatedAtEpochMs!!,
            )
        }
        // Throws when the request fails. syncOfflineQueue catches this and marks the knock
        // FAILED_RETRY.
        return ApiClient.request(endpoint)
    }

    /** A new mutation id with this device's id and its next sequence number (never lower than the clock). */
    fun createClientMutationMetadata(voterId: String): ClientMutationMetadata = synchronized(CanvassRepository) {
        // The lock on the companion object makes concurrent callers in this process take turns, so
        // two knocks cannot read the same stored sequence.
        val now = System.currentTimeMillis()
        // The device id is made on the first call and then reused for every later knock.
        val deviceId = prefs.getString(DEVICE_ID_KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(DEVICE_ID_KEY, it).apply()
        }
        // The sequence is the larger of the last stored value plus one and the current time in ms,
        // so it keeps rising even if the clock goes back. Stored 1000 with now 900 gives 1001;
        // stored 1000 with now 5000 gives 5000.
        val sequence = maxOf(prefs.getLong(SEQUENCE_KEY, 0L) + 1, now)
        // apply writes to disk later, but SharedPreferences updates its in-memory copy at once, so
        // the next call inside the lock reads the new value.
        prefs.edit().putLong(SEQUENCE_KEY, sequence).apply()
        ClientMutationMetadata(
            clientMutationId = UUID.randomUUID().toString(),
            clientSequence = sequence,
            clientDeviceId = deviceId,
            clientCreatedAtEpochMs = now,
        )
    }

    // ── Household cache ────────────────────────────────────────────────────────

    private val cacheFile: File get() = File(context.cacheDir, "$CACHE_FILENAME_PREFIX-$scopeKey.json")

    /** Best-effort: a failed write only means no cached list next time. */
    fun cacheHouseholds(households: List<Household>) {
        // A missing directory or a codec error is swallowed here, and the earlier file, if any,
        // may remain.
        runCatching {
            cacheFile.writeText(ApiClient.jsonCodec.encodeToString(ListSerializer(Household.serializer()), households))
        }
        // Bumped even when the write failed.
        cacheVersion++
    }

    fun cacheStats(stats: CanvassStats) {
        // The key takes the form canvass_stats:<scopeKey>, which the prefix filter in
        // clearAllLocalState matches.
        prefs.edit().putString("$STATS_KEY_PREFIX:$scopeKey", ApiClient.jsonCodec.encodeToString(CanvassStats.serializer(), stats)).apply()
    }

    /**
     * A missing file or unreadable JSON both give null, not an exception.
     */
    fun loadCachedHouseholds(): List<Household>? = runCatching {
        ApiClient.jsonCodec.decodeFromString(ListSerializer(Household.serializer()), cacheFile.readText())
    }.getOrNull()

    /** The cached list with the knocks still in the queue laid over it. */
    fun loadReconciledCachedHouseholds(): List<Household>? {
        val cached = loadCachedHouseholds() ?: return null
        val queue = loadOfflineQueue()
        // With no queued knocks, the cached list is returned untouched.
        if (queue.isEmpty()) return cached
        return CanvassLogic.applyPendingWrites(cached, CanvassOfflineQueueLogic.pendingCanvassWrites(queue))
    }

    /**
     * Fetched households merged with the current ones: recent local writes and queued knocks win over
     * a server list that hasn't caught up, and doors with a queued knock that the fetch left out stay.
     */
    fun reconcileFetchedHouseholds(
        fetched: List<Household>,
        current: List<Household>,
        recentWriteTimestamps: Map<String, Long>,
        windowMs: Long,
    ): List<Household> {
        val queue = loadOfflineQueue()
        // Timestamps in recentWriteTimestamps that fall within windowMs of now let the local
        // version of a door win the merge, and queued resets are passed by voter id.
        val merged = CanvassLogic.mergeHouseholds(
            incoming = fetched,
            existing = current,
            recentWriteTimestamps = recentWriteTimestamps,
            pendingResetVoterIds = CanvassOfflineQueueLogic.pendingResetVoterIds(queue),
            now = System.currentTimeMillis(),
            windowMs = windowMs,
        )
        val writes = CanvassOfflineQueueLogic.pendingCanvassWrites(queue)
        if (writes.isEmpty()) return merged
        // Writes whose householdId has an alias are retargeted to it; writes without one keep
        // their id.
        val aliases = CanvassLogic.resolvePendingWriteHouseholdAliases(merged, current, writes)
        val aliasedWrites = writes.map { write -> aliases[write.householdId]?.let { write.copy(householdId = it) } ?: write }
        // Writes are applied to the merged list first. Then doors from current that the fetch
        // dropped, but that an aliased write still names, are carried over.
        return CanvassLogic.preserveMissingPendingWriteHouseholds(
            CanvassLogic.applyPendingWrites(merged, aliasedWrites),
            current,
            aliasedWrites,
        )
    }

    // ── Offline queue ──────────────────────────────────────────────────────────

    /** Queues a knock, replacing any earlier one for the same door. */
    fun enqueueOfflineKnock(knock: OfflineKnock) {
        // Replaces rather than appends, so the queue holds at most the newest knock for each
        // voter.
        val queue = CanvassOfflineQueueLogic.enqueueReplacingPriorForVoter(loadOfflineQueue(), knock)
        MobileLog.i(TAG, "canvass_pending_state_persisted", mapOf("queue_depth" to queue.size))
        saveOfflineQueue(queue)
    }

    fun markOfflineQueueEntry(id: String, status: OfflineKnockStatus) {
        val queue = loadOfflineQueue()
        // An unknown id writes nothing, so marking a knock that reconciliation has already removed
        // is a no-op.
        if (queue.none { it.pendingId == id }) return
        saveOfflineQueue(queue.map { if (it.pendingId == id) it.copy(queueStatus = status) else it })
    }

    /**
     * The newest failed knock by clientSequence, falling back to createdAtEpochMs and then 0; null
     * when no knock has failed.
     */
    fun mostRecentFailedRetry(): OfflineKnock? =
        loadOfflineQueue()
            .filter { it.queueStatus == OfflineKnockStatus.FAILED_RETRY }
            .maxByOrNull { it.clientSequence ?: it.createdAtEpochMs ?: 0L }

    /**
     * Drops the knocks the fetched households confirm, and sets aside those that have waited for
     * confirmation longer than [STALE_AWAITING_TTL_MS] while their door is no longer in reach.
     */
    fun reconcileOfflineQueue(households: List<Household>) {
        val queue = loadOfflineQueue()
        if (queue.isEmpty()) return
        // Confirmed entries are dropped first, so only unconfirmed ones are checked for staleness.
        val unconfirmed = CanvassOfflineQueueLogic.removeConfirmedEntries(queue, households)
        val cleanup = CanvassOfflineQueueLogic.pruneStaleAwaitingConfirmationEntries(
            queue = unconfirmed,
            matchedRawHouseholdIds = households.map { it.id }.toSet(),
            nowEpochMs = System.currentTimeMillis(),
            ttlMs = STALE_AWAITING_TTL_MS,
        )
        // Quarantined entries are left out of activeQueue, so after the save below they are gone
        // from the store and only this count is logged.
        if (cleanup.quarantinedEntries.isNotEmpty()) {
            MobileLog.w(TAG, "canvass_pending_state_quarantined", mapOf("count" to cleanup.quarantinedEntries.size))
        }
        // The bucket is rewritten only when the entry count differs from what was loaded.
        if (cleanup.activeQueue.size != queue.size) {
            MobileLog.i(TAG, "canvass_pending_confirmed", mapOf(
                "removed_count" to (queue.size - cleanup.activeQueue.size),
                "queue_depth" to cleanup.activeQueue.size,
            ))
            saveOfflineQueue(cleanup.activeQueue)
        }
    }

    /** Sends every queued knock that isn't waiting for confirmation; failures stay queued for retry. */
    suspend fun syncOfflineQueue() {
        val queue = CanvassOfflineQueueLogic.sanitizeQueue(loadOfflineQueue())
        if (queue.isEmpty()) return
        val remaining = mutableListOf<OfflineKnock>()
        // Knocks are sent one after another in queue order, and one failure does not stop the
        // rest.
        for (knock in queue) {
            // Already sent and waiting to be confirmed by a fetch, so it is kept without being
            // resent.
            if (knock.queueStatus == OfflineKnockStatus.AWAITING_CONFIRMATION) {
                remaining.add(knock)
                continue
            }
            try {
                submitFullSnapshot(knock)
                // A successful send keeps the knock as AWAITING_CONFIRMATION until
                // reconcileOfflineQueue sees it echoed in fetched households.
                remaining.add(knock.copy(queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION))
            } catch (error: Exception) {
                MobileLog.e(TAG, "canvass_pending_state_sync_failed", mapOf(
                    "failure_category" to "sync_failed",
                    "error_code" to MobileLog.errorCode(error),
                ), error)
                MobileTelemetry.recordHandledError(
                    errorCode = MobileLog.errorCode(error),
                    domain = "sync",
                    properties = mapOf("failure_category" to "sync_failed", "queue_status" to "failed_retry"),
                    throwable = error,
                )
                // FAILED_RETRY is not skipped by the check above, so the next sync resends it. For
                // a queue [A pending, B awaiting, C failed], A is sent, B is kept, and C is
                // retried.
                remaining.add(knock.copy(queueStatus = OfflineKnockStatus.FAILED_RETRY))
            }
        }
        // Knocks queued while this ran are kept beside the results.
        saveOfflineQueue(CanvassOfflineQueueLogic.mergePostDrainQueue(queue, loadOfflineQueue(), remaining))
    }

    /**
     * The canonical store first; else the campaign-scoped prefs queue, or the legacy list of canvass
     * mutations in the store, each copied into the store once and then removed.
     */
    private fun loadOfflineQueue(): List<OfflineKnock> {
        // A failing store read becomes an empty list, which falls through to the migration paths
        // below.
        val records = runCatching { runBlocking { pendingStateStore.readBucket(ENTITY_TYPE, scopeKey) } }.getOrDefault(emptyList())
        if (records.isNotEmpty()) {
            return CanvassOfflineQueueLogic.sanitizeQueue(records.mapNotNull(CanvassOfflineQueueLogic::offlineKnockFromPendingStateRecord))
        }
        val prefsKey = CanvassOfflineQueueLogic.offlineQueueKey(campaignId)
        prefs.getString(prefsKey, null)?.let { raw ->
            val migrated = runCatching {
                ApiClient.jsonCodec.decodeFromString(ListSerializer(OfflineKnock.serializer()), raw)
            }.getOrDefault(emptyList())
            // The store is written before the prefs key is removed. If the process stops in
            // between, both copies remain, and the next read finds the store first.
            saveOfflineQueue(migrated)
            prefs.edit().remove(prefsKey).apply()
            return CanvassOfflineQueueLogic.sanitizeQueue(migrated)
        }
        // With no legacy value, or a failure reading it, the queue is empty and nothing is
        // migrated.
        val legacy = runCatching { runBlocking { pendingStateStore.readLegacyCanvassMutations().first() } }.getOrNull()
            ?: return emptyList()
        // Each element of the legacy JSON array is wrapped as a PENDING record of this bucket.
        // Text that is not an array gives an empty list, and elements the converter rejects are
        // dropped.
        val migrated = runCatching { ApiClient.jsonCodec.parseToJsonElement(legacy).jsonArray }.getOrNull().orEmpty()
            .mapNotNull { payload ->
                CanvassOfflineQueueLogic.offlineKnockFromPendingStateRecord(
                    PendingStateStore.PendingStateRecord(ENTITY_TYPE, scopeKey, "", payload.toString(), "", PendingStateStore.SyncStatus.PENDING, 0L),
                )
            }
        saveOfflineQueue(migrated)
        // Removed only after the migrated queue has been saved to the store.
        runBlocking { pendingStateStore.removeLegacyCanvassMutations() }
        return CanvassOfflineQueueLogic.sanitizeQueue(migrated)
    }

    private fun saveOfflineQueue(queue: List<OfflineKnock>) {
        // The queue is sanitized again, and each knock becomes one record whose entity id is its
        // voter id.
        val records = CanvassOfflineQueueLogic.sanitizeQueue(queue).map { knock ->
            val record = CanvassOfflineQueueLogic.recordFromOfflineKnock(knock, existing = null)
            PendingStateStore.PendingStateRecord(
                entityType = ENTITY_TYPE,
                scopeKey = scopeKey,
                entityId = knock.voterId,
                payloadJson = ApiClient.jsonCodec.encodeToString(DesiredContactRecord.serializer(), record),
                idempotencyKey = knock.idempotencyKey,
                syncStatus = when (knock.queueStatus) {
                    OfflineKnockStatus.AWAITING_CONFIRMATION -> PendingStateStore.SyncStatus.AWAITING_CONFIRMATION
                    OfflineKnockStatus.FAILED_RETRY -> PendingStateStore.SyncStatus.FAILED_RETRY
                    else -> PendingStateStore.SyncStatus.PENDING
                },
                updatedAtEpochMs = record.updatedAtEpochMs,
            )
        }
        // The full list is written each time, including an empty one.
        runBlocking { pendingStateStore.writeBucket(ENTITY_TYPE, scopeKey, records) }
    }

    companion object {
        private const val TAG = "CanvassRepository"
        private const val PREFS_NAME = "canvass_prefs"
        private const val ENTITY_TYPE = "canvass_contact"
        private const val CACHE_FILENAME_PREFIX = "canvass-cache"
        private const val STATS_KEY_PREFIX = "canvass_stats"
        private const val DEVICE_ID_KEY = "canvass_client_device_id"
        private const val SEQUENCE_KEY = "canvass_client_sequence"
        private const val OFFLINE_QUEUE_KEY_PREFIX = "canvass_offline_queue"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val STALE_AWAITING_TTL_MS = 24 * 60 * 60 * 1000L

        /** Bumped on every cache write, so Compose readers of the cached list recompose. */
        var cacheVersion by mutableIntStateOf(0)
            /**
             * Private setter, so only this class bumps the counter.
             */
            private set

        /** Every campaign's canvass state: queued knocks, cached lists and stats, then the pending store. */
        fun clearAllLocalState() {
            // Works across every campaign at once, using key and file-name prefixes rather than
            // the active scopeKey.
            val context = ThresholdApp.instance
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // The device id and sequence keys do not match these prefixes, so they survive and the
            // sequence keeps rising after a clear.
            prefs.all.keys
                .filter { it.startsWith("$OFFLINE_QUEUE_KEY_PREFIX:") || it.startsWith("$STATS_KEY_PREFIX:") }
                .forEach { editor.remove(it) }
            editor.apply()
            // listFiles returns null when the directory cannot be listed, and the loop is then
            // skipped.
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("$CACHE_FILENAME_PREFIX-") && file.name.endsWith(".json")) file.delete()
            }
            // Fully qualified so it calls the top-level function of the same name in this package
            // rather than this member, which would call itself.
            runBlocking { com.drarirel.app.services.repositories.clearAllLocalState(context) }
            // Bumped after clearing so readers of the cached list recompose and find it gone.
            cacheVersion++
        }
    }
}
