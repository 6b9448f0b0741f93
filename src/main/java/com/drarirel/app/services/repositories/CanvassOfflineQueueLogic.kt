/*
 * Converts canvass writes between three shapes: pending-state store records, offline knock queue
 * entries and desired contact records. It also maintains the per-campaign offline queue. Every
 * knock is normalized before it is stored or compared, which fills in pending id, queue status,
 * timestamps and client mutation metadata. Queue operations run through sanitizeQueue, which drops
 * legacy unvisited entries that lack RESET and keeps one entry per voter, ordered by client
 * sequence and then creation time. After a drain, server households are matched against entries by
 * mutation id or client sequence to drop confirmed writes, and stale awaiting-confirmation entries
 * are split off into a quarantine list.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.viewmodels.CanvassLogic
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

internal object CanvassOfflineQueueLogic {
    /**
     * Storage key prefix. offlineQueueKey("c1") gives "canvass_offline_queue:c1", and a null
     * campaign id gives "canvass_offline_queue:default".
     */
    private const val OFFLINE_QUEUE_KEY_PREFIX = "canvass_offline_queue"
    private const val DEFAULT_CAMPAIGN_SUFFIX = "default"

    /**
     * Built by describeConfirmation. decision is either "keep_pending" or "confirm_remove", result
     * names the branch that decided, and rawSummary is a flat dump of the server household fields
     * that were compared.
     */
    data class ConfirmationDebug(
        val result: String,
        val rawSummary: String,
        val decision: String,
    )

    /**
     * Loosest of the three payload shapes tried by recordFromPendingStateRecord. Every field has a
     * default, so missing keys do not fail the decode, and status and idempotency key are checked
     * only after decoding.
     */
    @Serializable
    private data class PendingCanvassPayload(
        val voterId: String? = null,
        val householdId: String? = null,
        val contactId: String? = null,
        val personId: String? = null,
        val id: String? = null,
        val status: String? = null,
        val subStatus: String? = null,
        val note: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val idempotencyKey: String? = null,
        val surveyResponses: Map<String, String>? = null,
        val pendingId: String? = null,
        val queueStatus: CanvassRepository.OfflineKnockStatus? = null,
        val preserveExistingFieldsWhenOmitted: Boolean = false,
        val action: CanvassRepository.OfflineKnockAction = CanvassRepository.OfflineKnockAction.RECORD,
        val clientMutationId: String? = null,
        val clientSequence: Long? = null,
        val clientDeviceId: String? = null,
        val clientCreatedAtEpochMs: Long? = null,
        val createdAtEpochMs: Long? = null,
    )

    /**
     * Result of pruneStaleAwaitingConfirmationEntries: the entries still queued and the entries
     * taken out as stale.
     */
    data class StaleAwaitingConfirmationCleanup(
        val activeQueue: List<CanvassRepository.OfflineKnock>,
        val quarantinedEntries: List<CanvassRepository.OfflineKnock>,
    )

    fun campaignKeySuffix(campaignId: String?): String = campaignId ?: DEFAULT_CAMPAIGN_SUFFIX

    fun offlineQueueKey(campaignId: String?): String =
        "$OFFLINE_QUEUE_KEY_PREFIX:${campaignKeySuffix(campaignId)}"

    /**
     * Returns null whenever recordFromPendingStateRecord cannot build a record, for example when
     * no voter id, status or idempotency key can be found.
     */
    fun offlineKnockFromPendingStateRecord(record: PendingStateStore.PendingStateRecord): CanvassRepository.OfflineKnock? =
        recordFromPendingStateRecord(record)?.let(::offlineKnockFromRecord)

    /**
     * The queue status has no synced state, so a write the store marks SYNCED stays queued as
     * AWAITING_CONFIRMATION until a server household confirms it.
     */
    private fun toOfflineStatusForQueue(status: PendingStateStore.SyncStatus): CanvassRepository.OfflineKnockStatus =
        when (status) {
            PendingStateStore.SyncStatus.SYNCED -> CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION
            PendingStateStore.SyncStatus.PENDING -> CanvassRepository.OfflineKnockStatus.PENDING
            PendingStateStore.SyncStatus.AWAITING_CONFIRMATION -> CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION
            PendingStateStore.SyncStatus.FAILED_RETRY -> CanvassRepository.OfflineKnockStatus.FAILED_RETRY
        }

    /**
     * Returns null if the JSON does not parse to an object. For {"voterId":" ","householdId":"h1"}
     * the blank voterId is skipped and "h1" is returned.
     */
    private fun canonicalIdFromPayload(payloadJson: String): String? {
        val obj =
            runCatching { ApiClient.jsonCodec.parseToJsonElement(payloadJson).jsonObject }
                .getOrNull()
                ?: return null
        // First non-blank identifier field wins.
        return listOf("voterId", "householdId", "contactId", "personId", "id")
            .firstNotNullOfOrNull { key ->
                obj[key]
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
            }
    }

    /**
     * Decodes the payload as a DesiredContactRecord first, then as an OfflineKnock, then as the
     * loose PendingCanvassPayload, and the first decode that succeeds wins. The voter id comes
     * from the payload's identifier fields, or else from the record's entityId, and if both are
     * blank no record is produced.
     */
    fun recordFromPendingStateRecord(record: PendingStateStore.PendingStateRecord): CanvassRepository.DesiredContactRecord? {
        val canonicalVoterId =
            canonicalIdFromPayload(record.payloadJson)
                ?: record.entityId.takeIf { it.isNotBlank() }
                ?: return null
        // The payload may be a contact record, an offline knock, or a loose pending payload.
        val canonicalRecord =
            runCatching { ApiClient.jsonCodec.decodeFromString(CanvassRepository.DesiredContactRecord.serializer(), record.payloadJson) }
                .getOrNull()
        // The voter id is overwritten so it agrees with the id resolved above, even when the
        // stored record carries a different one.
        if (canonicalRecord != null) {
            return canonicalRecord.copy(voterId = canonicalVoterId)
        }
        val persisted =
            runCatching { ApiClient.jsonCodec.decodeFromString(CanvassRepository.OfflineKnock.serializer(), record.payloadJson) }
                .getOrNull()
        // The queue status comes from the store's sync status, not from the status saved inside
        // the payload.
        if (persisted != null) {
            val knock =
                persisted.copy(
                    voterId = canonicalVoterId,
                    queueStatus = toOfflineStatusForQueue(record.syncStatus),
                )
            // recordFromOfflineKnock sets updatedAt from client creation time, so it is replaced
            // here. It uses the store's timestamp when positive, else the knock's createdAt, else
            // 0.
            return recordFromOfflineKnock(knock, existing = null).copy(
                updatedAtEpochMs = record.updatedAtEpochMs.takeIf { it > 0L } ?: (persisted.createdAtEpochMs ?: 0L),
            )
        }

        val payload =
            runCatching { ApiClient.jsonCodec.decodeFromString(PendingCanvassPayload.serializer(), record.payloadJson) }
                .getOrNull()
                ?: return null
        // A loose payload without a non-blank status cannot describe a write, so the record is
        // dropped.
        val status =
            payload.status
                ?.takeIf { it.isNotBlank() }
                ?: return null
        // The payload's key is preferred. If it is blank or missing the store record's key is
        // used, and if that is also blank the record is dropped.
        val idempotencyKey =
            (payload.idempotencyKey?.takeIf { it.isNotBlank() } ?: record.idempotencyKey)
                .takeIf { it.isNotBlank() }
                ?: return null
        // When the payload has no createdAt, the store's updatedAt is used as creation time before
        // normalization fills any remaining gaps.
        return recordFromOfflineKnock(
            knock =
                CanvassRepository.OfflineKnock(
                    voterId = canonicalVoterId,
                    status = status,
                    subStatus = payload.subStatus,
                    note = payload.note,
                    lat = payload.lat,
                    lng = payload.lng,
                    idempotencyKey = idempotencyKey,
                    surveyResponses = payload.surveyResponses,
                    action = payload.action,
                    pendingId = payload.pendingId,
                    queueStatus = toOfflineStatusForQueue(record.syncStatus),
                    preserveExistingFieldsWhenOmitted = payload.preserveExistingFieldsWhenOmitted,
                    clientMutationId = payload.clientMutationId,
                    clientSequence = payload.clientSequence,
                    clientDeviceId = payload.clientDeviceId,
                    clientCreatedAtEpochMs = payload.clientCreatedAtEpochMs,
                    createdAtEpochMs = payload.createdAtEpochMs ?: record.updatedAtEpochMs,
                ),
            existing = null,
        ).copy(updatedAtEpochMs = record.updatedAtEpochMs.takeIf { it > 0L } ?: (payload.createdAtEpochMs ?: 0L))
    }

    /**
     * Normalizes the knock first, so pendingId, queueStatus and clientCreatedAtEpochMs are always
     * set before copying. Server state comes only from the existing record, and local state is the
     * knock's normalized snapshot.
     */
    fun recordFromOfflineKnock(
        knock: CanvassRepository.OfflineKnock,
        existing: CanvassRepository.DesiredContactRecord?,
    ): CanvassRepository.DesiredContactRecord {
        val normalizedKnock = normalizeEnqueuedEntry(knock)
        return CanvassRepository.DesiredContactRecord(
            voterId = normalizedKnock.voterId,
            serverState = existing?.serverState,
            localState = snapshotFromOfflineKnock(normalizedKnock),
            syncStatus = toDesiredSyncStatus(normalizedKnock.queueStatus),
            lastSyncError =
                existing?.lastSyncError.takeIf {
                    // A previous sync error is kept only while the knock is in FAILED_RETRY. Any
                    // other status clears it.
                    normalizedKnock.queueStatus == CanvassRepository.OfflineKnockStatus.FAILED_RETRY
                },
            updatedAtEpochMs = normalizedKnock.clientCreatedAtEpochMs ?: normalizedKnock.createdAtEpochMs ?: System.currentTimeMillis(),
            idempotencyKey = normalizedKnock.idempotencyKey,
            pendingId = normalizedKnock.pendingId,
            preserveExistingFieldsWhenOmitted = normalizedKnock.preserveExistingFieldsWhenOmitted,
            clientMutationId = normalizedKnock.clientMutationId,
            clientSequence = normalizedKnock.clientSequence,
            clientDeviceId = normalizedKnock.clientDeviceId,
            clientCreatedAtEpochMs = normalizedKnock.clientCreatedAtEpochMs,
        )
    }

    /**
     * Inverse of recordFromOfflineKnock. The action is not stored on the record and is inferred
     * instead: a cleared local snapshot becomes RESET, and everything else becomes RECORD.
     */
    fun offlineKnockFromRecord(record: CanvassRepository.DesiredContactRecord): CanvassRepository.OfflineKnock =
        CanvassRepository.OfflineKnock(
            voterId = record.voterId,
            status = record.localState.status,
            subStatus = record.localState.subStatus,
            note = record.localState.note,
            lat = record.localState.lat,
            lng = record.localState.lng,
            idempotencyKey = record.idempotencyKey,
            surveyResponses = record.localState.surveyResponses,
            action =
                if (isClearedSnapshot(record.localState)) {
                    CanvassRepository.OfflineKnockAction.RESET
                } else {
                    CanvassRepository.OfflineKnockAction.RECORD
                },
            pendingId = record.pendingId,
            queueStatus = toOfflineKnockStatus(record.syncStatus),
            preserveExistingFieldsWhenOmitted = record.preserveExistingFieldsWhenOmitted,
            clientMutationId = record.clientMutationId,
            clientSequence = record.clientSequence,
            clientDeviceId = record.clientDeviceId,
            clientCreatedAtEpochMs = record.clientCreatedAtEpochMs,
            createdAtEpochMs = record.updatedAtEpochMs,
        )

    /**
     * Fills every missing identity and ordering field, so a second call on the result changes
     * nothing. Example: a knock with no pendingId, null status, createdAt 0 and idempotencyKey
     * "k", normalized at time T, gets a random pendingId, PENDING status, createdAt T,
     * clientCreatedAt T, clientSequence T, a clientMutationId equal to the new pendingId, and
     * device "legacy-device".
     */
    fun normalizeEnqueuedEntry(knock: CanvassRepository.OfflineKnock): CanvassRepository.OfflineKnock {
        // The UUID is generated on each call for a knock without a pendingId, so callers must keep
        // the returned knock to keep a stable id.
        val withIdentity = if (knock.pendingId == null) knock.copy(pendingId = UUID.randomUUID().toString()) else knock
        val withStatus =
            if (withIdentity.queueStatus == null) {
                withIdentity.copy(queueStatus = CanvassRepository.OfflineKnockStatus.PENDING)
            } else {
                withIdentity
            }
        val withCreatedAt =
            if ((withStatus.createdAtEpochMs ?: 0L) <= 0L) {
                withStatus.copy(createdAtEpochMs = System.currentTimeMillis())
            } else {
                withStatus
            }
        // At this point createdAt is positive, so clientCreatedAt falls back to it rather than to
        // the clock.
        val clientCreatedAtEpochMs =
            withCreatedAt.clientCreatedAtEpochMs
                ?: withCreatedAt.createdAtEpochMs
                ?: System.currentTimeMillis()
        // pendingId is already non-null here, so the idempotency key never becomes the mutation
        // id. clientSequence defaults to the creation millis, so entries without a sequence still
        // order by time.
        return withCreatedAt.copy(
            clientMutationId = withCreatedAt.clientMutationId ?: withCreatedAt.pendingId ?: withCreatedAt.idempotencyKey,
            clientSequence = withCreatedAt.clientSequence ?: clientCreatedAtEpochMs,
            clientDeviceId = withCreatedAt.clientDeviceId ?: "legacy-device",
            clientCreatedAtEpochMs = clientCreatedAtEpochMs,
            createdAtEpochMs = withCreatedAt.createdAtEpochMs ?: clientCreatedAtEpochMs,
        )
    }

    /**
     * Normalizes every snapshot and keeps one record per voter id, chosen by shouldReplaceRecord.
     * The linked map keeps each voter at the position of its first occurrence even when a later
     * record replaces it.
     */
    fun sanitizeRecords(records: List<CanvassRepository.DesiredContactRecord>): List<CanvassRepository.DesiredContactRecord> {
        if (records.size < 2) return records.map(::normalizeRecord)
        val deduped = linkedMapOf<String, CanvassRepository.DesiredContactRecord>()
        records.forEach { record ->
            val normalized = normalizeRecord(record)
            val existing = deduped[normalized.voterId]
            if (existing == null || shouldReplaceRecord(existing, normalized)) {
                deduped[normalized.voterId] = normalized
            }
        }
        return deduped.values.toList()
    }

    /**
     * A blank note becomes null and missing survey responses become an empty map, so the snapshot
     * can be compared directly with queued snapshots.
     */
    fun snapshotFromHousehold(household: Household): CanvassRepository.PersistedSnapshot =
        CanvassRepository.PersistedSnapshot(
            status = household.canvassStatus.value,
            subStatus = household.subStatus,
            note = household.lastNote?.takeIf { it.isNotBlank() },
            surveyResponses = household.surveyResponses?.takeIf { it.isNotEmpty() } ?: emptyMap(),
            lat = household.lat,
            lng = household.lng,
        )

    /**
     * Tells whether a server household already reflects a snapshot. The status must match exactly,
     * and blank text and blank survey answers count as absent. For example, a snapshot note ""
     * matches a household lastNote of null. Coordinates are not compared.
     */
    fun matchesHouseholdSnapshot(
        snapshot: CanvassRepository.PersistedSnapshot,
        household: Household,
    ): Boolean {
        if (snapshot.status != household.canvassStatus.value) return false
        // For a cleared snapshot the household must be fully empty as well, not just share the
        // unvisited status.
        if (isClearedSnapshot(snapshot)) {
            return household.canvassStatus == CanvassStatus.UNVISITED &&
                household.subStatus == null &&
                household.lastNote.isNullOrBlank() &&
                household.surveyResponses.isNullOrEmpty()
        }
        val rawSubStatus = snapshot.subStatus?.takeIf { it.isNotBlank() }
        val rawNote = snapshot.note?.takeIf { it.isNotBlank() }
        val rawSurveyResponses =
            snapshot.surveyResponses
                ?.filterValues { value -> value.isNotBlank() }
                ?: emptyMap()
        val householdSurveyResponses =
            household.surveyResponses
                ?.filterValues { value -> value.isNotBlank() }
                ?: emptyMap()

        return household.subStatus?.takeIf { it.isNotBlank() } == rawSubStatus &&
            household.lastNote?.takeIf { it.isNotBlank() } == rawNote &&
            householdSurveyResponses == rawSurveyResponses
    }

    /**
     * The new knock is appended last, and shouldReplace returns true on a full tie, so it replaces
     * a prior entry for the voter unless that entry has a higher sequence or a later creation
     * time.
     */
    fun enqueueReplacingPriorForVoter(
        current: List<CanvassRepository.OfflineKnock>,
        next: CanvassRepository.OfflineKnock,
    ): List<CanvassRepository.OfflineKnock> = dedupeMutationsByVoter(current + normalizeEnqueuedEntry(next))

    /**
     * Keeps the winning knock per voter id, normalizing each one on the way. A list of zero or one
     * entries is returned as is, without normalization.
     */
    fun dedupeMutationsByVoter(queue: List<CanvassRepository.OfflineKnock>): List<CanvassRepository.OfflineKnock> {
        if (queue.size < 2) return queue
        val deduped = linkedMapOf<String, CanvassRepository.OfflineKnock>()
        queue.forEach { knock ->
            val normalized = normalizeEnqueuedEntry(knock)
            val existing = deduped[normalized.voterId]
            if (existing == null || shouldReplace(existing, normalized)) {
                deduped[normalized.voterId] = normalized
            }
        }
        return deduped.values.toList()
    }

    /**
     * Used at the start of most queue operations, so callers always see deduplicated queues
     * without legacy undo entries.
     */
    fun sanitizeQueue(queue: List<CanvassRepository.OfflineKnock>): List<CanvassRepository.OfflineKnock> =
        dedupeMutationsByVoter(queue.filterNot { knock -> isLegacyInvalidUndoEntry(knock) })

    /**
     * Only a RESET may carry the unvisited status. An unvisited entry with any other action is
     * treated as a leftover and dropped.
     */
    fun isLegacyInvalidUndoEntry(knock: CanvassRepository.OfflineKnock): Boolean =
        knock.status == "unvisited" &&
            knock.action != CanvassRepository.OfflineKnockAction.RESET

    /**
     * Voter ids with a queued reset that is still pending, retrying or awaiting confirmation.
     * Entries with a null queue status are excluded.
     */
    fun pendingResetVoterIds(queue: List<CanvassRepository.OfflineKnock>): Set<String> =
        sanitizeQueue(queue)
            .filter { knock ->
                knock.action == CanvassRepository.OfflineKnockAction.RESET &&
                    knock.queueStatus in
                    setOf(
                        CanvassRepository.OfflineKnockStatus.PENDING,
                        CanvassRepository.OfflineKnockStatus.FAILED_RETRY,
                        CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION,
                    )
            }
            .map { knock -> knock.voterId }
            .toSet()

    /**
     * Turns queued knocks into writes that CanvassLogic can overlay on households. Entries whose
     * status string matches no CanvassStatus value are dropped rather than guessed.
     */
    fun pendingCanvassWrites(
        queue: List<CanvassRepository.OfflineKnock>,
    ): List<CanvassLogic.PendingCanvassWrite> =
        sanitizeQueue(queue)
            .filter { knock ->
                knock.queueStatus in
                    setOf(
                        CanvassRepository.OfflineKnockStatus.PENDING,
                        CanvassRepository.OfflineKnockStatus.FAILED_RETRY,
                        CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION,
                    )
            }
            .mapNotNull { knock ->
                val status = CanvassStatus.entries.firstOrNull { it.value == knock.status } ?: return@mapNotNull null
                // Missing metadata falls back to sequence 0, device "legacy-device" and creation
                // time 0, so every write carries a value.
                CanvassLogic.PendingCanvassWrite(
                    householdId = knock.voterId,
                    status = status,
                    subStatus = knock.subStatus,
                    note = knock.note,
                    surveyResponses = knock.surveyResponses,
                    preserveExistingFieldsWhenOmitted = knock.preserveExistingFieldsWhenOmitted,
                    isReset = knock.action == CanvassRepository.OfflineKnockAction.RESET,
                    clientMutationId = knock.clientMutationId ?: knock.pendingId ?: knock.idempotencyKey,
                    clientSequence = knock.clientSequence ?: 0L,
                    clientDeviceId = knock.clientDeviceId ?: "legacy-device",
                    clientCreatedAtEpochMs = knock.clientCreatedAtEpochMs ?: knock.createdAtEpochMs ?: 0L,
                )
            }

    /**
     * Drops queue entries the server already holds. householdIdAliases maps a queued voter id to
     * the household id the server uses, and an entry whose household is not in the list stays
     * queued.
     */
    fun removeConfirmedEntries(
        queue: List<CanvassRepository.OfflineKnock>,
        households: List<Household>,
        householdIdAliases: Map<String, String> = emptyMap(),
    ): List<CanvassRepository.OfflineKnock> {
        val byId = households.associateBy(Household::id)
        return sanitizeQueue(queue).filterNot { entry ->
            val resolvedHouseholdId = householdIdAliases[entry.voterId] ?: entry.voterId
            val household = byId[resolvedHouseholdId] ?: return@filterNot false
            isEntryPersistedOnServer(entry, household)
        }
    }

    /**
     * Explains the confirmation decision for one entry. Unlike isEntryPersistedOnServer, which
     * removeConfirmedEntries uses, it needs both a mutation id and a sequence, and it also
     * compares the fields for non-reset entries.
     */
    fun describeConfirmation(
        entry: CanvassRepository.OfflineKnock,
        household: Household?,
    ): ConfirmationDebug {
        if (household == null) {
            return ConfirmationDebug(
                result = "missing_raw_household_keep_pending",
                rawSummary = "none",
                decision = "keep_pending",
            )
        }

        val rawSummary =
            "status=${household.canvassStatus.value}," +
                "subStatus=${household.subStatus}," +
                "note=${household.lastNote}," +
                "surveyResponses=${household.surveyResponses}," +
                "latestMutationId=${household.latestMutationId}," +
                "latestClientSequence=${household.latestClientSequence}," +
                "latestClientDeviceId=${household.latestClientDeviceId}"

        val mutationId = entry.clientMutationId
        val clientSequence = entry.clientSequence
        if (mutationId.isNullOrBlank() || clientSequence == null) {
            return ConfirmationDebug(
                result = "metadata_missing_keep_pending",
                rawSummary = rawSummary,
                decision = "keep_pending",
            )
        }

        // Either the server's last mutation id equals this entry's, or the server's sequence is at
        // least ours. For example, entry sequence 100 against server sequence 120 matches, while
        // against 90 the backend is older.
        val metadataMatches =
            household.latestMutationId == mutationId ||
                (household.latestClientSequence?.let { serverSequence -> serverSequence >= clientSequence } == true)
        if (!metadataMatches) {
            return ConfirmationDebug(
                result = "backend_metadata_older_than_client",
                rawSummary = rawSummary,
                decision = "keep_pending",
            )
        }

        // For a reset, matching metadata is not enough: the household fields must also be fully
        // cleared.
        if (entry.action == CanvassRepository.OfflineKnockAction.RESET) {
            val fieldsMatch = household.isHouseholdClearedForResetConfirmation()
            return ConfirmationDebug(
                result =
                    if (fieldsMatch) {
                        "reset_confirmed_fields_match"
                    } else {
                        "reset_metadata_match_fields_stale_keep_pending"
                    },
                rawSummary = rawSummary,
                decision = if (fieldsMatch) "confirm_remove" else "keep_pending",
            )
        }

        val fieldsMatch = matchesHouseholdSnapshot(snapshotFromOfflineKnock(entry), household)
        if (!fieldsMatch) {
            return ConfirmationDebug(
                result = "fields_mismatch_keep_pending",
                rawSummary = rawSummary,
                decision = "keep_pending",
            )
        }

        // The result records which metadata test passed: an exact mutation id match, or only the
        // sequence comparison.
        return ConfirmationDebug(
            result =
                if (household.latestMutationId == mutationId) {
                    "mutation_id_confirmed"
                } else {
                    "client_sequence_confirmed"
                },
            rawSummary = rawSummary,
            decision = "confirm_remove",
        )
    }

    /**
     * The mutation id is checked first, and the sequence comparison is tried only when the id does
     * not match, with a null sequence meaning not persisted. For non-reset entries the metadata
     * alone confirms the write.
     */
    private fun isEntryPersistedOnServer(
        entry: CanvassRepository.OfflineKnock,
        household: Household,
    ): Boolean {
        val mutationId = entry.clientMutationId
        val clientSequence = entry.clientSequence
        val metadataMatches =
            when {
                !mutationId.isNullOrBlank() && household.latestMutationId == mutationId -> true
                clientSequence != null -> household.latestClientSequence?.let { serverSequence -> serverSequence >= clientSequence } == true
                else -> false
            }
        if (!metadataMatches) return false

        return if (entry.action == CanvassRepository.OfflineKnockAction.RESET) {
            household.isHouseholdClearedForResetConfirmation()
        } else {
            true
        }
    }

    /**
     * Takes out entries that have waited too long for confirmation. An entry is quarantined only
     * if it is AWAITING_CONFIRMATION, has a positive start time, is at least ttlMs old, and its
     * aliased household id is not among matchedRawHouseholdIds. Example: now 10000, created 4000,
     * ttl 5000 gives age 6000, so the entry is quarantined unless it was matched.
     */
    fun pruneStaleAwaitingConfirmationEntries(
        queue: List<CanvassRepository.OfflineKnock>,
        matchedRawHouseholdIds: Set<String>,
        householdIdAliases: Map<String, String> = emptyMap(),
        nowEpochMs: Long,
        ttlMs: Long,
    ): StaleAwaitingConfirmationCleanup {
        val authoritativeQueue = sanitizeQueue(queue)
        if (authoritativeQueue.isEmpty()) return StaleAwaitingConfirmationCleanup(authoritativeQueue, emptyList())

        val quarantined =
            authoritativeQueue.filter { entry ->
                if (entry.queueStatus != CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION) return@filter false
                val ageStartedAt = entry.clientCreatedAtEpochMs ?: entry.createdAtEpochMs ?: 0L
                // An unknown or non-positive start time never counts as stale, so such entries
                // stay active.
                if (ageStartedAt <= 0L || nowEpochMs - ageStartedAt < ttlMs) return@filter false
                val canonicalHouseholdId = householdIdAliases[entry.voterId] ?: entry.voterId
                canonicalHouseholdId !in matchedRawHouseholdIds
            }

        if (quarantined.isEmpty()) return StaleAwaitingConfirmationCleanup(authoritativeQueue, emptyList())

        // Active entries are removed by matching pendingId, not by object identity.
        val quarantinedPendingIds = quarantined.mapNotNull { it.pendingId }.toSet()
        return StaleAwaitingConfirmationCleanup(
            activeQueue = authoritativeQueue.filterNot { entry -> entry.pendingId in quarantinedPendingIds },
            quarantinedEntries = quarantined,
        )
    }

    /**
     * The same emptiness test as isClearedSnapshot, applied to a server household.
     */
    private fun Household.isHouseholdClearedForResetConfirmation(): Boolean =
        canvassStatus == CanvassStatus.UNVISITED &&
            subStatus == null &&
            lastNote.isNullOrBlank() &&
            surveyResponses.isNullOrEmpty()

    /**
     * Rebuilds the queue after a drain. It keeps the failed entries plus every entry in current
     * whose pendingId was not among the processed ones, which covers knocks enqueued during the
     * drain. Processed entries that are not in failed disappear. The final dedupe lets a newer
     * write for the same voter replace a failed one.
     */
    fun mergePostDrainQueue(
        processed: List<CanvassRepository.OfflineKnock>,
        current: List<CanvassRepository.OfflineKnock>,
        failed: List<CanvassRepository.OfflineKnock>,
    ): List<CanvassRepository.OfflineKnock> {
        val authoritativeProcessed = sanitizeQueue(processed)
        val authoritativeCurrent = sanitizeQueue(current)
        val authoritativeFailed = sanitizeQueue(failed)
        val processedIds = authoritativeProcessed.mapNotNull { it.pendingId }.toSet()
        val newExternal =
            authoritativeCurrent.filterNot { entry ->
                entry.pendingId in processedIds
            }
        return dedupeMutationsByVoter(authoritativeFailed + newExternal)
    }

    /**
     * The higher clientSequence wins, and a null sequence counts as the lowest. On equal sequences
     * the later creation time wins, and on a full tie the candidate wins. Example: existing
     * sequence 5 against a candidate with no sequence keeps the existing entry.
     */
    private fun shouldReplace(
        existing: CanvassRepository.OfflineKnock,
        candidate: CanvassRepository.OfflineKnock,
    ): Boolean {
        val existingSequence = existing.clientSequence ?: Long.MIN_VALUE
        val candidateSequence = candidate.clientSequence ?: Long.MIN_VALUE
        if (candidateSequence != existingSequence) {
            return candidateSequence > existingSequence
        }
        val existingCreatedAt = existing.clientCreatedAtEpochMs ?: existing.createdAtEpochMs ?: 0L
        val candidateCreatedAt = candidate.clientCreatedAtEpochMs ?: candidate.createdAtEpochMs ?: 0L
        if (candidateCreatedAt != existingCreatedAt) {
            return candidateCreatedAt > existingCreatedAt
        }
        return true
    }

    /**
     * Normalizes both snapshots so that sanitizeRecords compares and stores canonical forms.
     */
    private fun normalizeRecord(record: CanvassRepository.DesiredContactRecord): CanvassRepository.DesiredContactRecord =
        record.copy(
            serverState = record.serverState?.let(::normalizeSnapshot),
            localState = normalizeSnapshot(record.localState),
        )

    /**
     * A cleared snapshot is rewritten to unvisited with null text and an empty response map.
     * Otherwise blank text becomes null, blank survey answers are dropped, and a response map left
     * empty becomes null.
     */
    private fun normalizeSnapshot(snapshot: CanvassRepository.PersistedSnapshot): CanvassRepository.PersistedSnapshot =
        if (isClearedSnapshot(snapshot)) {
            snapshot.copy(
                status = CanvassStatus.UNVISITED.value,
                subStatus = null,
                note = null,
                surveyResponses = emptyMap(),
            )
        } else {
            snapshot.copy(
                subStatus = snapshot.subStatus?.takeIf(String::isNotBlank),
                note = snapshot.note?.takeIf(String::isNotBlank),
                surveyResponses = snapshot.surveyResponses?.filterValues(String::isNotBlank)?.takeIf(Map<String, String>::isNotEmpty),
            )
        }

    private fun snapshotFromOfflineKnock(knock: CanvassRepository.OfflineKnock): CanvassRepository.PersistedSnapshot =
        normalizeSnapshot(
            CanvassRepository.PersistedSnapshot(
                status = knock.status,
                subStatus = knock.subStatus,
                note = knock.note,
                surveyResponses = knock.surveyResponses,
                lat = knock.lat,
                lng = knock.lng,
            ),
        )

    /**
     * A blank subStatus does not count as cleared, because only null passes. A blank note or an
     * empty response map does count.
     */
    private fun isClearedSnapshot(snapshot: CanvassRepository.PersistedSnapshot): Boolean =
        snapshot.status == CanvassStatus.UNVISITED.value &&
            snapshot.subStatus == null &&
            snapshot.note.isNullOrBlank() &&
            snapshot.surveyResponses.isNullOrEmpty()

    /**
     * A null queue status is treated as PENDING.
     */
    private fun toDesiredSyncStatus(status: CanvassRepository.OfflineKnockStatus?): CanvassRepository.DesiredSyncStatus =
        when (status) {
            null, CanvassRepository.OfflineKnockStatus.PENDING -> CanvassRepository.DesiredSyncStatus.PENDING
            CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION -> CanvassRepository.DesiredSyncStatus.CONFIRMING
            CanvassRepository.OfflineKnockStatus.FAILED_RETRY -> CanvassRepository.DesiredSyncStatus.FAILED
        }

    /**
     * SYNCED and CONFIRMING both become AWAITING_CONFIRMATION, so a record that goes to a knock
     * and back comes back as CONFIRMING, not SYNCED.
     */
    private fun toOfflineKnockStatus(status: CanvassRepository.DesiredSyncStatus): CanvassRepository.OfflineKnockStatus =
        when (status) {
            CanvassRepository.DesiredSyncStatus.PENDING -> CanvassRepository.OfflineKnockStatus.PENDING
            CanvassRepository.DesiredSyncStatus.CONFIRMING, CanvassRepository.DesiredSyncStatus.SYNCED -> CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION
            CanvassRepository.DesiredSyncStatus.FAILED -> CanvassRepository.OfflineKnockStatus.FAILED_RETRY
        }

    /**
     * Same ordering as shouldReplace, but a sequence tie is broken by updatedAtEpochMs. On a full
     * tie the later record in the list wins.
     */
    private fun shouldReplaceRecord(
        existing: CanvassRepository.DesiredContactRecord,
        candidate: CanvassRepository.DesiredContactRecord,
    ): Boolean {
        val existingSequence = existing.clientSequence ?: Long.MIN_VALUE
        val candidateSequence = candidate.clientSequence ?: Long.MIN_VALUE
        if (candidateSequence != existingSequence) {
            return candidateSequence > existingSequence
        }
        if (candidate.updatedAtEpochMs != existing.updatedAtEpochMs) {
            return candidate.updatedAtEpochMs > existing.updatedAtEpochMs
        }
        return true
    }
}
