/*
 * Reconciles the local list of canvassed households with rows fetched from a server and with local
 * writes that have not yet been confirmed, and keeps the daily knock counters in step.
 * mergeHouseholds chooses per row between the incoming and local version, and applyPendingResets
 * and applyPendingWrites lay queued local changes over a list.
 * resolvePendingWriteHouseholdAliases, preserveMissingPendingWriteHouseholds and
 * unmatchedPendingWriteIds handle queued writes whose household id is missing from a new list. All
 * functions are pure and share no state; rows are matched by id, or by householdFingerprint when
 * ids differ.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.models.CanvassStats
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import java.util.Locale
import kotlin.math.max

object CanvassLogic {
    /**
     * Returns a copy reset to UNVISITED with every visit field nulled; both the pending-reset path
     * and reset writes in applyPendingWrites go through here, so those two stay identical.
     */
    fun clearedHouseholdState(household: Household): Household =
        household.copy(
            canvassStatus = CanvassStatus.UNVISITED,
            lastVisitedAt = null,
            lastNote = null,
            subStatus = null,
            surveyResponses = null
        )

    fun isBlankResetSnapshot(
        status: CanvassStatus,
        subStatus: String?,
        note: String?,
        surveyResponses: Map<String, String>?
    ): Boolean {
        // A whitespace-only note and an empty answer map count as blank, so UNVISITED with note "
        // " and an empty map returns true.
        return status == CanvassStatus.UNVISITED &&
            subStatus == null &&
            note.isNullOrBlank() &&
            surveyResponses.isNullOrEmpty()
    }

    fun mergeHouseholds(
        incoming: List<Household>,
        existing: List<Household>,
        recentWriteTimestamps: Map<String, Long>,
        pendingResetVoterIds: Set<String> = emptySet(),
        now: Long,
        windowMs: Long
    ): List<Household> {
        // If existing holds a duplicate id, the last row with that id wins.
        val existingById = existing.associateBy { it.id }
        return incoming.map { incomingHousehold ->
            val currentHousehold = existingById[incomingHousehold.id] ?: return@map incomingHousehold
            val recentlyUpdatedAt: Long = recentWriteTimestamps[incomingHousehold.id] ?: 0L
            // A missing or zero timestamp never counts as recent; with now 10000, a write at 9000
            // and a window of 5000, 1000 < 5000 keeps the local row.
            val recentlyUpdated: Boolean = recentlyUpdatedAt > 0L && now - recentlyUpdatedAt < windowMs
            val hidingPendingResetSnapshot = currentHousehold.canvassStatus == CanvassStatus.UNVISITED &&
                incomingHousehold.canvassStatus != CanvassStatus.UNVISITED &&
                pendingResetVoterIds.contains(incomingHousehold.id)
            // Keep the local row if it was written recently, if the incoming row would wipe a recorded
            // status, or if the incoming row would undo a reset that is still pending.
            val shouldPreserveExistingField = recentlyUpdated ||
                (incomingHousehold.canvassStatus == CanvassStatus.UNVISITED &&
                    currentHousehold.canvassStatus != CanvassStatus.UNVISITED) ||
                hidingPendingResetSnapshot

            // The whole row is kept or replaced; fields are never mixed between the two versions.
            if (shouldPreserveExistingField) currentHousehold else incomingHousehold
        }
    }

    fun statsAfterRecord(
        current: CanvassStats,
        previousStatus: CanvassStatus,
        newStatus: CanvassStatus
    ): CanvassStats {
        // Only a first visit counts, so moving back to UNVISITED never lowers the count here.
        return if (previousStatus == CanvassStatus.UNVISITED && newStatus != CanvassStatus.UNVISITED) {
            current.copy(knockedToday = current.knockedToday + 1)
        } else {
            current
        }
    }

    fun statsAfterStatusTransition(
        current: CanvassStats,
        previousStatus: CanvassStatus,
        newStatus: CanvassStatus
    ): CanvassStats {
        return when {
            previousStatus == CanvassStatus.UNVISITED && newStatus != CanvassStatus.UNVISITED ->
                current.copy(knockedToday = current.knockedToday + 1)
            // Undoing a visit subtracts one but floors at zero, so a count of 0 stays 0.
            previousStatus != CanvassStatus.UNVISITED && newStatus == CanvassStatus.UNVISITED ->
                current.copy(knockedToday = max(0, current.knockedToday - 1))
            else -> current
        }
    }

    fun statsAfterRefresh(remote: CanvassStats, local: CanvassStats): CanvassStats {
        // Other stats come from remote, but each counter takes the larger value, so remote 3 and
        // local 5 knocks give 5 and a stale server count never lowers a local one.
        return remote.copy(
            reachedTotal = max(remote.reachedTotal, local.reachedTotal),
            knockedToday = max(remote.knockedToday, local.knockedToday)
        )
    }

    fun isResetAction(status: CanvassStatus): Boolean = status == CanvassStatus.UNVISITED

    fun applyPendingResets(
        households: List<Household>,
        pendingResetVoterIds: Set<String>
    ): List<Household> {
        // With nothing pending, the same list is returned unchanged and is not deduplicated,
        // unlike applyPendingWrites.
        if (pendingResetVoterIds.isEmpty()) return households
        return households.map { household ->
            if (pendingResetVoterIds.contains(household.id)) clearedHouseholdState(household)
            else household
        }
    }

    fun applyPendingWrites(
        households: List<Household>,
        pendingWrites: List<PendingCanvassWrite>
    ): List<Household> {
        if (pendingWrites.isEmpty()) return households.distinctByHouseholdId()

        // With several writes for one household, the last in list order wins.
        val latestById = pendingWrites.associateBy { it.householdId }
        return households.map { household ->
            val write = latestById[household.id] ?: return@map household
            // isReset takes priority over the write's status and other fields.
            if (write.isReset) {
                clearedHouseholdState(household)
            } else {
                // A write flagged to preserve existing fields keeps the household's own note,
                // sub-status and answers where it omits them.
                val kept = household.takeIf { write.preserveExistingFieldsWhenOmitted }
                household.copy(
                    canvassStatus = write.status,
                    lastNote = if (write.status == CanvassStatus.UNVISITED) null else write.note ?: kept?.lastNote,
                    subStatus = if (write.status == CanvassStatus.OTHER) write.subStatus ?: kept?.subStatus else null,
                    surveyResponses = if (write.status.allowsSurveyAnswers) write.surveyResponses ?: kept?.surveyResponses else null
                )
            }
        }.distinctByHouseholdId()
    }

    fun resolvePendingWriteHouseholdAliases(
        reconciledHouseholds: List<Household>,
        existingHouseholds: List<Household>,
        pendingWrites: List<PendingCanvassWrite>
    ): Map<String, String> {
        if (pendingWrites.isEmpty() || reconciledHouseholds.isEmpty() || existingHouseholds.isEmpty()) {
            return emptyMap()
        }

        val reconciledIds = reconciledHouseholds.map { it.id }.toHashSet()
        val existingById = existingHouseholds.associateBy { it.id }
        val reconciledByFingerprint = reconciledHouseholds
            .groupBy(::householdFingerprint)

        return pendingWrites.mapNotNull { write ->
            if (write.householdId in reconciledIds) return@mapNotNull null
            val pendingHousehold = existingById[write.householdId] ?: return@mapNotNull null
            val matches = reconciledByFingerprint[householdFingerprint(pendingHousehold)].orEmpty()
            // Only an unambiguous match becomes an alias; zero or several rows with the same
            // fingerprint produce none.
            if (matches.size == 1) write.householdId to matches.single().id else null
        }.toMap()
    }

    fun preserveMissingPendingWriteHouseholds(
        reconciledHouseholds: List<Household>,
        existingHouseholds: List<Household>,
        pendingWrites: List<PendingCanvassWrite>
    ): List<Household> {
        if (pendingWrites.isEmpty()) return reconciledHouseholds.distinctByHouseholdId()

        val reconciledIds = reconciledHouseholds.map { it.id }.toHashSet()
        val existingById = existingHouseholds.associateBy { it.id }
        // Keeps local rows for queued writes that the reconciled list lacks, so their edits are
        // not lost; a write with no local row adds nothing.
        val preserved = pendingWrites.mapNotNull { write ->
            if (write.householdId in reconciledIds) null else existingById[write.householdId]
        }

        return if (preserved.isEmpty()) {
            reconciledHouseholds.distinctByHouseholdId()
        } else {
            (reconciledHouseholds + preserved).distinctByHouseholdId()
        }
    }

    fun unmatchedPendingWriteIds(
        households: List<Household>,
        pendingWrites: List<PendingCanvassWrite>
    ): Set<String> {
        val householdIds = households.map { it.id }.toHashSet()
        // Ids of writes whose household is not in the list, with repeats collapsed.
        return pendingWrites.map { it.householdId }.filterNot { it in householdIds }.toSet()
    }

    fun duplicateHouseholdIds(households: List<Household>): Set<String> {
        return households
            .groupingBy { it.id }
            .eachCount()
            .filterValues { it > 1 }
            .keys
    }

    fun householdFingerprint(household: Household): String = buildString {
        // Fields are trimmed, lowercased with the root locale and joined by '|', so " Ann " and
        // "ANN" match; zip is only trimmed, and a null apt or birth year becomes an empty segment.
        append(household.firstName.trim().lowercase(Locale.ROOT))
        append('|')
        append(household.lastName.trim().lowercase(Locale.ROOT))
        append('|')
        append(household.address.trim().lowercase(Locale.ROOT))
        append('|')
        append(household.apt.orEmpty().trim().lowercase(Locale.ROOT))
        append('|')
        append(household.city.trim().lowercase(Locale.ROOT))
        append('|')
        append(household.zip.trim())
        append('|')
        append(household.birthYear?.toString().orEmpty())
    }

    private fun List<Household>.distinctByHouseholdId(): List<Household> {
        if (size < 2) return this
        // On duplicate ids, the row keeps the position of its first occurrence but takes the value
        // of its last.
        return associateBy { it.id }.values.toList()
    }

    /**
     * A queued local change to one household, read by the functions above.
     */
    data class PendingCanvassWrite(
        val householdId: String,
        val status: CanvassStatus,
        val subStatus: String?,
        val note: String?,
        val surveyResponses: Map<String, String>?,
        val preserveExistingFieldsWhenOmitted: Boolean = false,
        val isReset: Boolean,
        val clientMutationId: String = "",
        val clientSequence: Long = 0L,
        val clientDeviceId: String = "",
        val clientCreatedAtEpochMs: Long = 0L
    )
}
