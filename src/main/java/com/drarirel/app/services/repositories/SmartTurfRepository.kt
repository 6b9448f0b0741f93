/*
 * Manages the SmartTurf data for the active campaign in three ways: calls the API through
 * ApiClient, keeps an offline queue of knocks in PendingStateStore, and caches a JSON copy of the
 * session in the app cache directory. A knock passed to enqueueOfflineKnock is saved to the queue.
 * syncOfflineQueue then sends each unsent knock with recordKnock and marks it
 * AWAITING_CONFIRMATION or FAILED_RETRY. reconcileFetchedSession drops the entries that a fetched
 * session confirms and lays the remaining pending states over that session. The campaign scope is
 * read from TokenManager.activeCampaignId on every access, so a campaign switch moves both the
 * queue bucket and the cache file.
 */
package com.drarirel.app.services.repositories

import android.content.Context
import android.content.SharedPreferences
import com.drarirel.app.ThresholdApp
import com.drarirel.app.models.SmartTurfCheckinResponse
import com.drarirel.app.models.SmartTurfEventsResponse
import com.drarirel.app.models.SmartTurfKnockResponse
import com.drarirel.app.models.SmartTurfSessionResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.SmartTurfEndpoints
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.MobileTelemetry
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

class SmartTurfRepository {

    /**
     * One queued knock, stored as the JSON payload of a PendingStateRecord. When it is loaded
     * back, queueStatus and createdAtEpochMs are replaced by the record's syncStatus and
     * updatedAtEpochMs, so the record's fields win over the payload.
     */
    @Serializable
    data class OfflineKnock(
        val eventId: String,
        val voterId: String,
        val outcome: String,
        val idempotencyKey: String,
        val lat: Double? = null,
        val lng: Double? = null,
        val supportLevel: String? = null,
        val pendingId: String? = null,
        val queueStatus: PendingStateStore.SyncStatus? = null,
        val createdAtEpochMs: Long? = null,
    )

    /**
     * Both getters are evaluated on each access and never cached.
     */
    private val context get() = ThresholdApp.instance
    private val prefs: SharedPreferences get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Built on first use, which is the first queue load or save.
     */
    private val pendingStateStore: PendingStateStore by lazy { PendingStateStore(context) }

    // ── Network calls ──────────────────────────────────────────────────────────

    suspend fun fetchAvailableEvents(): SmartTurfEventsResponse =
        ApiClient.request(SmartTurfEndpoints.availableEvents())

    suspend fun checkin(eventId: String, lat: Double? = null, lng: Double? = null): SmartTurfCheckinResponse =
        ApiClient.request(SmartTurfEndpoints.checkin(eventId, lat, lng))

    suspend fun fetchSession(sessionId: String): SmartTurfSessionResponse =
        ApiClient.request(SmartTurfEndpoints.session(sessionId))

    /**
     * syncOfflineQueue passes the idempotencyKey stored with the queue entry, so every retry of
     * one knock sends the same key.
     */
    suspend fun recordKnock(
        eventId: String,
        voterId: String,
        outcome: String,
        idempotencyKey: String,
        lat: Double? = null,
        lng: Double? = null,
        supportLevel: String? = null,
    ): SmartTurfKnockResponse =
        ApiClient.request(SmartTurfEndpoints.knock(eventId, voterId, outcome, idempotencyKey, lat, lng, supportLevel))

    suspend fun keepAlive(sessionId: String) {
        ApiClient.requestVoid(SmartTurfEndpoints.keepAlive(sessionId))
    }

    // ── Offline knock queue ────────────────────────────────────────────────────

    fun loadReconciledCachedSession(): SmartTurfSessionResponse? {
        // Returns null when there is no readable cache. The queue is only laid over the cached
        // session and is never modified here.
        val cached = loadCachedSession() ?: return null
        val queue = loadOfflineQueue()
        if (queue.isEmpty()) return cached
        return SmartTurfOfflineStateLogic.applyPendingStates(cached, queue)
    }

    /**
     * Unlike loadReconciledCachedSession, this also prunes the queue against the server's session.
     * The overlay uses the raw queue, while the pruning uses the sanitized copy.
     */
    fun reconcileFetchedSession(
        session: SmartTurfSessionResponse,
    ): SmartTurfSessionResponse {
        val queue = loadOfflineQueue()
        if (queue.isEmpty()) return session

        val reconciled = SmartTurfOfflineStateLogic.applyPendingStates(session, queue)
        val pendingStates = SmartTurfOfflineStateLogic.sanitizeQueue(queue)
        if (pendingStates.isNotEmpty()) {
            MobileLog.i(
                tag = TAG,
                event = "smart_turf_pending_confirmation_checked",
                fields = mapOf("queue_depth" to pendingStates.size),
            )
        }
        // Worked case: a sanitized queue of 3 with 1 entry confirmed by the session is saved with
        // 2 entries and logs removed_count 1. When nothing is confirmed, no write happens.
        val updated = SmartTurfOfflineStateLogic.removeConfirmedEntries(pendingStates, session)
        if (updated.size != pendingStates.size) {
            MobileLog.i(
                tag = TAG,
                event = "smart_turf_pending_confirmed",
                fields = mapOf(
                    "removed_count" to (pendingStates.size - updated.size),
                    "queue_depth" to updated.size,
                ),
            )
            saveOfflineQueue(updated)
        }
        return reconciled
    }

    /**
     * The entry is normalized before it goes into the queue, and the log reports "pending" when it
     * has no queueStatus.
     */
    fun enqueueOfflineKnock(knock: OfflineKnock) {
        val normalized = SmartTurfOfflineStateLogic.normalizeEntry(knock)
        val queue = SmartTurfOfflineStateLogic.enqueueReplacingPriorForEntity(loadOfflineQueue(), normalized)
        MobileLog.i(
            tag = TAG,
            event = "smart_turf_pending_state_persisted",
            fields = mapOf(
                "queue_depth" to queue.size,
                "queue_status" to (normalized.queueStatus?.name ?: "pending"),
            ),
        )
        saveOfflineQueue(queue)
    }

    /**
     * Callers must not expect sent knocks to leave the queue here: a successful send only changes
     * the entry's status. Removal happens in reconcileFetchedSession.
     */
    suspend fun syncOfflineQueue() {
        val queue = loadOfflineQueue()
        if (queue.isEmpty()) return

        val normalizedQueue = SmartTurfOfflineStateLogic.sanitizeQueue(queue)
        if (normalizedQueue.size != queue.size) {
            MobileLog.i(
                tag = TAG,
                event = "smart_turf_pending_state_deduped_before_sync",
                fields = mapOf(
                    "previous_queue_depth" to queue.size,
                    "queue_depth" to normalizedQueue.size,
                ),
            )
            // The deduplicated queue is saved before any network call, so an interrupted sync
            // still leaves the cleaned queue on disk.
            saveOfflineQueue(normalizedQueue)
        }

        val remaining = mutableListOf<OfflineKnock>()
        for (knock in normalizedQueue) {
            // Entries already sent and waiting for the server to confirm them are carried over
            // untouched and never resent by this loop.
            if (knock.queueStatus == PendingStateStore.SyncStatus.AWAITING_CONFIRMATION) {
                remaining.add(knock)
                continue
            }
            try {
                MobileLog.i(
                    tag = TAG,
                    event = "smart_turf_pending_state_sync_started",
                    fields = mapOf(
                        "queue_status" to (knock.queueStatus?.name ?: "pending"),
                        "queue_depth" to normalizedQueue.size,
                    ),
                )
                recordKnock(
                    eventId = knock.eventId,
                    voterId = knock.voterId,
                    outcome = knock.outcome,
                    idempotencyKey = knock.idempotencyKey,
                    lat = knock.lat,
                    lng = knock.lng,
                    supportLevel = knock.supportLevel,
                )
                remaining.add(knock.copy(queueStatus = PendingStateStore.SyncStatus.AWAITING_CONFIRMATION))
            } catch (error: Exception) {
                MobileLog.e(
                    tag = TAG,
                    event = "smart_turf_pending_state_sync_failed",
                    fields = mapOf(
                        "failure_category" to "sync_failed",
                        "queue_status" to "failed_retry",
                        "error_code" to MobileLog.errorCode(error),
                    ),
                    throwable = error,
                )
                MobileTelemetry.recordHandledError(
                    errorCode = MobileLog.errorCode(error),
                    domain = "sync",
                    properties = mapOf(
                        "failure_category" to "sync_failed",
                        "queue_status" to "failed_retry",
                    ),
                    throwable = error,
                )
                remaining.add(knock.copy(queueStatus = PendingStateStore.SyncStatus.FAILED_RETRY))
            }
        }
        // The queue is re-read after the loop instead of reusing the snapshot from the start. This
        // way the merge sees any entries saved while the network calls were suspended.
        saveOfflineQueue(
            SmartTurfOfflineStateLogic.mergePostDrainQueue(
                processed = normalizedQueue,
                current = loadOfflineQueue(),
                remaining = remaining,
            ),
        )
    }

    /**
     * Falls back to "default" when no campaign is active. For example, campaign "c42" gives the
     * prefs key "smart_turf_offline_queue:c42" and the store scope "c42".
     */
    private val campaignKeySuffix: String
        get() = TokenManager.activeCampaignId ?: DEFAULT_CAMPAIGN_SUFFIX

    private val pendingStateScopeKey: String
        get() = campaignKeySuffix

    private val offlineQueueKey: String
        get() = "$OFFLINE_QUEUE_KEY_PREFIX:$campaignKeySuffix"

    /**
     * Sources are tried in order: the canonical store, then the campaign-scoped prefs key, then
     * the unscoped legacy key. A prefs source that decodes is saved into the store and then
     * removed, so each migration runs once.
     */
    private fun loadOfflineQueue(): List<OfflineKnock> {
        // A failure reading the canonical store is swallowed and loading falls through to the
        // prefs keys; an empty bucket falls through the same way. A record whose payload can't be
        // decoded is dropped alone, so the knocks beside it stay queued.
        runCatching {
            // runBlocking blocks the calling thread, including when this is called from the
            // suspend function syncOfflineQueue.
            val fromCanonicalStore = runBlocking {
                pendingStateStore.readBucket(
                    entityType = ENTITY_TYPE,
                    scopeKey = pendingStateScopeKey,
                )
            }
            if (fromCanonicalStore.isNotEmpty()) {
                val sanitized = SmartTurfOfflineStateLogic.sanitizeQueue(
                    fromCanonicalStore.mapNotNull { runCatching { it.fromPendingStateRecord() }.getOrNull() },
                )
                // A smaller count means that records were dropped or deduplicated. The store is
                // rewritten so the next load starts from the cleaned list.
                if (sanitized.size != fromCanonicalStore.size) {
                    MobileLog.i(
                        tag = TAG,
                        event = "smart_turf_pending_state_deduped_on_load",
                        fields = mapOf(
                            "previous_queue_depth" to fromCanonicalStore.size,
                            "queue_depth" to sanitized.size,
                        ),
                    )
                    saveOfflineQueue(sanitized)
                }
                return sanitized
            }
        }

        // When this key holds a value, the legacy key is not consulted, even if decoding fails.
        val raw = prefs.getString(offlineQueueKey, null)
        if (raw != null) {
            return try {
                SmartTurfOfflineStateLogic.sanitizeQueue(
                    ApiClient.jsonCodec.decodeFromString<List<OfflineKnock>>(raw),
                ).also { migrated ->
                    saveOfflineQueue(migrated)
                    prefs.edit().remove(offlineQueueKey).apply()
                }
            } catch (error: Exception) {
                emptyList()
            }
        }

        // Read only when the scoped key is absent. Its knocks migrate into whichever campaign is
        // active at that moment.
        val legacyRaw = prefs.getString(LEGACY_OFFLINE_QUEUE_KEY, null) ?: return emptyList()
        return try {
            SmartTurfOfflineStateLogic.sanitizeQueue(
                ApiClient.jsonCodec.decodeFromString<List<OfflineKnock>>(legacyRaw),
            ).also { migrated ->
                saveOfflineQueue(migrated)
                prefs.edit().remove(LEGACY_OFFLINE_QUEUE_KEY).apply()
            }
        } catch (error: Exception) {
            emptyList()
        }
    }

    /**
     * Every save sanitizes again and writes the whole bucket. Saving an empty list leaves an empty
     * bucket, which makes the next load fall through to the prefs keys.
     */
    private fun saveOfflineQueue(queue: List<OfflineKnock>) {
        val deduped = SmartTurfOfflineStateLogic.sanitizeQueue(queue)
        runBlocking {
            pendingStateStore.writeBucket(
                entityType = ENTITY_TYPE,
                scopeKey = pendingStateScopeKey,
                records = deduped.map { it.toPendingStateRecord() },
            )
        }
    }

    /**
     * The entity id joins the event and voter ids: eventId "e1" with voterId "v9" gives "e1:v9". A
     * missing timestamp is stored as 0 and a missing status as PENDING.
     */
    private fun OfflineKnock.toPendingStateRecord(): PendingStateStore.PendingStateRecord {
        val normalizedKnock = SmartTurfOfflineStateLogic.normalizeEntry(this)
        return PendingStateStore.PendingStateRecord(
            entityType = ENTITY_TYPE,
            scopeKey = pendingStateScopeKey,
            entityId = "${normalizedKnock.eventId}:${normalizedKnock.voterId}",
            payloadJson = ApiClient.jsonCodec.encodeToString(OfflineKnock.serializer(), normalizedKnock),
            idempotencyKey = normalizedKnock.idempotencyKey,
            syncStatus = normalizedKnock.queueStatus ?: PendingStateStore.SyncStatus.PENDING,
            updatedAtEpochMs = normalizedKnock.createdAtEpochMs ?: 0L,
        )
    }

    /**
     * Because the record's values overwrite the payload, a knock saved with no timestamp reads
     * back with createdAtEpochMs 0, not null.
     */
    private fun PendingStateStore.PendingStateRecord.fromPendingStateRecord(): OfflineKnock =
        ApiClient
            .jsonCodec
            .decodeFromString<OfflineKnock>(payloadJson)
            .copy(
                queueStatus = syncStatus,
                createdAtEpochMs = updatedAtEpochMs,
            )

    // ── Session cache ─────────────────────────────────────────────────────────

    private val cacheFile: File
        get() = cacheFileFor(TokenManager.activeCampaignId)

    /**
     * For example, campaign "c42" maps to "smart-turf-cache-c42.json", and no campaign maps to
     * "smart-turf-cache-default.json".
     */
    private fun cacheFileFor(campaignId: String?): File {
        val suffix = campaignId ?: DEFAULT_CAMPAIGN_SUFFIX
        return File(context.cacheDir, "$CACHE_FILENAME_PREFIX-$suffix.json")
    }

    /**
     * Failures are swallowed, so callers get no signal when the cache was not written.
     */
    fun cacheSession(session: SmartTurfSessionResponse) {
        try {
            val json = ApiClient.jsonCodec.encodeToString(SmartTurfSessionResponse.serializer(), session)
            cacheFile.writeText(json)
        } catch (error: Exception) {
        }
    }

    /** Forgets the active campaign's cached session, so a restart restores none. */
    fun clearCachedSession() {
        cacheFile.delete()
    }

    /**
     * A missing or unparsable campaign file falls back to the single legacy file. That file is
     * copied into the current campaign's file and then deleted, even if cacheSession failed
     * silently.
     */
    fun loadCachedSession(): SmartTurfSessionResponse? {
        return try {
            val json = cacheFile.readText()
            ApiClient.jsonCodec.decodeFromString<SmartTurfSessionResponse>(json)
        } catch (error: Exception) {
            try {
                // Migrate the legacy cache file into the campaign-scoped cache.
                val legacyFile = File(context.cacheDir, LEGACY_CACHE_FILENAME)
                val json = legacyFile.readText()
                val session = ApiClient.jsonCodec.decodeFromString<SmartTurfSessionResponse>(json)
                cacheSession(session)
                legacyFile.delete()
                session
            } catch (legacyError: Exception) {
                null
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "smart_turf_prefs"
        private const val TAG = "SmartTurfRepository"
        private const val LEGACY_OFFLINE_QUEUE_KEY = "smart_turf_offline_queue"
        private const val OFFLINE_QUEUE_KEY_PREFIX = "smart_turf_offline_queue"
        private const val CACHE_FILENAME_PREFIX = "smart-turf-cache"
        private const val LEGACY_CACHE_FILENAME = "smart-turf-cache.json"
        private const val DEFAULT_CAMPAIGN_SUFFIX = "default"
        private const val ENTITY_TYPE = "smart_turf_voter"

        /**
         * Wipes local SmartTurf state for every campaign, not just the active one: queue prefs
         * keys, cache files, then the canonical store.
         */
        fun clearAllLocalState() {
            val context = ThresholdApp.instance
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Clear pending SharedPreferences compatibility queues before canonical store.
            val editor = prefs.edit()
            for (key in prefs.all.keys) {
                // Matches the legacy key and any campaign-scoped queue key, while other keys in
                // these prefs are kept.
                if (key == LEGACY_OFFLINE_QUEUE_KEY || key.startsWith("$OFFLINE_QUEUE_KEY_PREFIX:")) {
                    editor.remove(key)
                }
            }
            editor.apply()

            // Clear all SmartTurf cache file variants.
            File(context.cacheDir, LEGACY_CACHE_FILENAME).delete()
            // The legacy "smart-turf-cache.json" lacks the dash after the prefix, which is why it
            // is deleted on its own. listFiles returns null when the directory can't be listed,
            // and then nothing is deleted.
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("$CACHE_FILENAME_PREFIX-") && file.name.endsWith(".json")) {
                    file.delete()
                }
            }
            runBlocking {
                // The fully qualified name reaches the top-level function. An unqualified call
                // here would resolve to this member and recurse.
                com.drarirel.app.services.repositories.clearAllLocalState(context)
            }
        }
    }
}
