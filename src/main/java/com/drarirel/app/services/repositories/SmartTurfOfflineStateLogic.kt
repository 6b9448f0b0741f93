/*
 * Maintains an offline queue of knock outcomes and overlays it on a fetched session. Every entry
 * is normalized (pendingId, queue status and timestamp filled in). Each function that takes a
 * whole queue also deduplicates it, so only the newest entry per event-and-voter pair survives.
 * applyPendingStates projects queued outcomes onto voters and recounts completions.
 * removeConfirmedEntries and describeConfirmation compare entries with the session's voters.
 * mergePostDrainQueue rebuilds the queue after a drain and keeps entries added during it.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.models.SmartTurfSessionResponse
import com.drarirel.app.models.SmartTurfStop
import com.drarirel.app.models.SmartTurfVoter
import java.util.UUID

object SmartTurfOfflineStateLogic {
    /**
     * result names the check that decided, rawSummary shows the session voter's status and support
     * level, and decision says whether the entry stays queued.
     */
    data class ConfirmationDebug(
        val result: String,
        val rawSummary: String,
        val decision: String
    )

    fun enqueueReplacingPriorForEntity(
        current: List<SmartTurfRepository.OfflineKnock>,
        next: SmartTurfRepository.OfflineKnock
    ): List<SmartTurfRepository.OfflineKnock> {
        /**
         * The new entry is appended last, so it replaces an older entry for the same voter when
         * its timestamp is equal or later. An older timestamp loses: an existing entry at 2000
         * beats a new one at 1000.
         */
        return dedupeByEntity(current + normalizeEntry(next))
    }

    fun sanitizeQueue(queue: List<SmartTurfRepository.OfflineKnock>): List<SmartTurfRepository.OfflineKnock> {
        return dedupeByEntity(queue)
    }

    fun applyPendingStates(
        session: SmartTurfSessionResponse,
        queue: List<SmartTurfRepository.OfflineKnock>
    ): SmartTurfSessionResponse {
        // The queue is already one entry per key here, so associateBy loses nothing.
        val latestByKey = sanitizeQueue(queue).associateBy { entityKey(it.eventId, it.voterId) }
        if (latestByKey.isEmpty()) return session

        fun applyKnock(voter: SmartTurfVoter): SmartTurfVoter {
            // The lookup uses the session's eventId, so queued knocks for other events never
            // apply. A knock without a support level keeps the voter's current one.
            val knock = latestByKey[entityKey(session.eventId, voter.voterId)] ?: return voter
            return voter.copy(
                status = knock.outcome,
                supportLevel = knock.supportLevel ?: voter.supportLevel
            )
        }

        // Counts below are of voters that are no longer pending.
        val updatedStops = session.assignedStops.map { stop ->
            val voters = stop.voters.map(::applyKnock)
            // Each stop's count is recomputed from its overlaid voters.
            stop.copy(
                completedCount = voters.count { !it.isPending },
                voters = voters
            )
        }
        val updatedAssignedVoters = session.assignedVoters.map(::applyKnock)
        // The session total sums voters across stops only, not assignedVoters.
        return session.copy(
            assignedVoters = updatedAssignedVoters,
            assignedStops = updatedStops,
            completedCount = updatedStops.flatMap { it.voters }.count { !it.isPending }
        )
    }

    fun removeConfirmedEntries(
        queue: List<SmartTurfRepository.OfflineKnock>,
        session: SmartTurfSessionResponse
    ): List<SmartTurfRepository.OfflineKnock> {
        // Matching here is by voterId alone. A knock whose voter is absent from the session stays
        // queued.
        val votersById = session.assignedVoters.associateBy { it.voterId }
        return sanitizeQueue(queue).filterNot { knock ->
            val voter = votersById[knock.voterId] ?: return@filterNot false
            voter.status == knock.outcome &&
                (knock.supportLevel == null || voter.supportLevel == knock.supportLevel)
        }
    }

    fun describeConfirmation(
        entry: SmartTurfRepository.OfflineKnock,
        session: SmartTurfSessionResponse
    ): ConfirmationDebug {
        // Applies the same checks as removeConfirmedEntries, but reports which check failed. Only
        // the first voter with a matching id is examined.
        val voter = session.assignedVoters.firstOrNull { it.voterId == entry.voterId }
            ?: return ConfirmationDebug(
                result = "missing_raw_voter",
                rawSummary = "none",
                decision = "keep_pending"
            )
        val rawSummary = "status=${voter.status},support=${voter.supportLevel}"
        return when {
            voter.status != entry.outcome -> ConfirmationDebug(
                result = "status_mismatch",
                rawSummary = rawSummary,
                decision = "keep_pending"
            )
            // A null support level in the entry accepts any support level from the session.
            entry.supportLevel != null && voter.supportLevel != entry.supportLevel -> ConfirmationDebug(
                result = "support_level_mismatch",
                rawSummary = rawSummary,
                decision = "keep_pending"
            )
            else -> ConfirmationDebug(
                result = "matches_raw_backend",
                rawSummary = rawSummary,
                decision = "confirm_remove"
            )
        }
    }

    fun mergePostDrainQueue(
        processed: List<SmartTurfRepository.OfflineKnock>,
        current: List<SmartTurfRepository.OfflineKnock>,
        remaining: List<SmartTurfRepository.OfflineKnock>
    ): List<SmartTurfRepository.OfflineKnock> {
        val authoritativeProcessed = sanitizeQueue(processed)
        val authoritativeCurrent = sanitizeQueue(current)
        val authoritativeRemaining = sanitizeQueue(remaining)
        // After sanitizing, every entry carries a pendingId, so this set holds one id per
        // processed entry.
        val processedIds = authoritativeProcessed.mapNotNull { it.pendingId }.toSet()
        // Example: current holds A (already processed) and B (queued mid-drain). Only B passes
        // this filter.
        val newDuringDrain = authoritativeCurrent.filter { it.pendingId !in processedIds }
        // Remaining comes first, so on a timestamp tie the entry added during the drain wins.
        return dedupeByEntity(authoritativeRemaining + newDuringDrain)
    }

    fun normalizeEntry(knock: SmartTurfRepository.OfflineKnock): SmartTurfRepository.OfflineKnock {
        // A pendingId is generated only when missing, so normalizing twice keeps the same id. A
        // timestamp that is null, zero or negative becomes the current time.
        return knock.copy(
            pendingId = knock.pendingId ?: UUID.randomUUID().toString(),
            queueStatus = knock.queueStatus ?: PendingStateStore.SyncStatus.PENDING,
            createdAtEpochMs = knock.createdAtEpochMs?.takeIf { it > 0L } ?: System.currentTimeMillis()
        )
    }

    // Keeps the newest entry per event and voter, in first-seen order.
    private fun dedupeByEntity(
        queue: List<SmartTurfRepository.OfflineKnock>
    ): List<SmartTurfRepository.OfflineKnock> {
        // Short lists skip the map, but every entry is still normalized.
        if (queue.size < 2) return queue.map(::normalizeEntry)
        val kept = linkedMapOf<String, SmartTurfRepository.OfflineKnock>()
        queue.forEach { raw ->
            val normalized = normalizeEntry(raw)
            val key = entityKey(normalized.eventId, normalized.voterId)
            val existing = kept[key]
            // On equal timestamps the later entry in the list wins. The key keeps its first-seen
            // position, because a LinkedHashMap does not reorder on reassignment.
            kept[key] = if (existing == null || (normalized.createdAtEpochMs ?: 0L) >= (existing.createdAtEpochMs ?: 0L)) {
                normalized
            } else {
                existing
            }
        }
        return kept.values.toList()
    }

    private fun entityKey(eventId: String, voterId: String): String = "$eventId:$voterId"
}
