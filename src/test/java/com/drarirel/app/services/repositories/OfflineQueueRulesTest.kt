/*
 * Pins down the pure queue rules behind offline canvassing and Smart Turf. They decide which
 * queued knock survives for a voter, when fetched data confirms a queued knock, when stale entries
 * are quarantined, and how queued outcomes are laid over a session. Each test builds plain lists
 * with the knock, household and turf helpers and calls the logic objects directly. No backend or
 * UI is involved.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.SmartTurfSessionResponse
import com.drarirel.app.models.SmartTurfStop
import com.drarirel.app.models.SmartTurfVoter
import com.drarirel.app.services.repositories.CanvassRepository.OfflineKnock
import com.drarirel.app.services.repositories.CanvassRepository.OfflineKnockAction
import com.drarirel.app.services.repositories.CanvassRepository.OfflineKnockStatus
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the canvass and Smart Turf offline queues rest on. */
class OfflineQueueRulesTest {

    /**
     * Builds a queued canvass knock whose ids all derive from one mutation id, by default
     * m-<voter>-<sequence>, so a household's latestMutationId can echo it. The sequence also fills
     * both creation timestamps, which lets the TTL test place knocks in time.
     */
    private fun knock(voterId: String, status: String, sequence: Long, mutationId: String = "m-$voterId-$sequence",
                      queueStatus: OfflineKnockStatus = OfflineKnockStatus.PENDING, action: OfflineKnockAction = OfflineKnockAction.RECORD) =
        OfflineKnock(voterId = voterId, status = status, idempotencyKey = "k-$mutationId", action = action, pendingId = "p-$mutationId",
            queueStatus = queueStatus, clientMutationId = mutationId, clientSequence = sequence, clientDeviceId = "d1",
            clientCreatedAtEpochMs = sequence, createdAtEpochMs = sequence)

    /**
     * A household as a fetch would return it. Only the fields that confirmation depends on vary:
     * status, latest mutation id, latest client sequence and note.
     */
    private fun household(id: String, status: CanvassStatus, latestMutationId: String? = null, latestSequence: Long? = null, note: String? = null) =
        Household(id = id, firstName = "A", lastName = "B", address = "1 Main St", city = "C", zip = "15201", lat = 0.0, lng = 0.0,
            canvassStatus = status, lastNote = note, latestMutationId = latestMutationId, latestClientSequence = latestSequence)

    @Test
    fun aNewKnockReplacesTheDoorsEarlierOneButNotOtherDoors() {
        val queue = listOf(knock("v1", "supporter", 100), knock("v2", "undecided", 110))
        // Queuing v1 again at sequence 120 drops its entry from sequence 100 and leaves v2
        // untouched, keeping v1 first.
        val next = CanvassOfflineQueueLogic.enqueueReplacingPriorForVoter(queue, knock("v1", "not_supporter", 120))
        assertEquals(listOf("v1" to "not_supporter", "v2" to "undecided"), next.map { it.voterId to it.status })
        // An entry that arrives late with an older sequence doesn't undo the newer one.
        val stale = CanvassOfflineQueueLogic.enqueueReplacingPriorForVoter(next, knock("v1", "supporter", 90))
        // Sequence 90 is below the queued 120, so v1 still reads not_supporter.
        assertEquals("not_supporter", stale.first { it.voterId == "v1" }.status)
    }

    @Test
    fun onlyKnocksTheFetchedHouseholdsEchoAreConfirmed() {
        // v1 to v3 await confirmation. v4 is still PENDING, so it stays queued even though no
        // household is fetched for it.
        val queue = listOf(
            knock("v1", "supporter", 100, queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION),
            knock("v2", "undecided", 200, queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION),
            knock("v3", "unvisited", 300, action = OfflineKnockAction.RESET, queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION),
            knock("v4", "supporter", 400),
        )
        // v1 is confirmed because its latestMutationId equals the knock's default id m-v1-100.
        // v2's latest sequence, 150, is lower than its knock's 200.
        val fetched = listOf(
            household("v1", CanvassStatus.SUPPORTER, latestMutationId = "m-v1-100"),
            household("v2", CanvassStatus.UNDECIDED, latestSequence = 150), // older than the knock
            household("v3", CanvassStatus.UNVISITED, latestSequence = 300, note = "still there"), // reset not applied yet
        )
        val left = CanvassOfflineQueueLogic.removeConfirmedEntries(queue, fetched)
        // Only v1 leaves the queue, and the remaining entries keep their order.
        assertEquals(listOf("v2", "v3", "v4"), left.map { it.voterId })
    }

    @Test
    fun knocksAwaitingConfirmationTooLongAreSetAsideOnlyWhenTheirDoorIsOutOfReach() {
        // With ttl 60 000 ms, the knocks at now - 2*ttl are 120 000 ms old and the one at now -
        // ttl/2 is 30 000 ms old.
        val now = 10_000_000L
        val ttl = 60_000L
        val queue = listOf(
            knock("gone", "supporter", now - 2 * ttl, queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION),
            knock("inReach", "supporter", now - 2 * ttl, queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION),
            knock("recent", "supporter", now - ttl / 2, queueStatus = OfflineKnockStatus.AWAITING_CONFIRMATION),
            knock("failed", "supporter", now - 2 * ttl, queueStatus = OfflineKnockStatus.FAILED_RETRY),
        )
        // gone is past the TTL, still awaiting confirmation and absent from the in-reach set, so
        // only it is quarantined. inReach is kept by the set, recent by its age and failed by its
        // FAILED_RETRY status.
        val cleanup = CanvassOfflineQueueLogic.pruneStaleAwaitingConfirmationEntries(queue, setOf("inReach"), nowEpochMs = now, ttlMs = ttl)
        assertEquals(listOf("gone"), cleanup.quarantinedEntries.map { it.voterId })
        // The kept entries stay in the active queue in their original order.
        assertEquals(listOf("inReach", "recent", "failed"), cleanup.activeQueue.map { it.voterId })
    }

    @Test
    fun smartTurfQueuedOutcomesShowOnTheSessionUntilTheServerHasThem() {
        fun voter(id: String, status: String = "pending") = SmartTurfVoter(voterId = id, status = status)
        // A Smart Turf queue entry keyed by voter and carrying an outcome; the at value supplies
        // both the idempotency key and the creation time.
        fun turfKnock(voterId: String, outcome: String, at: Long) =
            SmartTurfRepository.OfflineKnock(eventId = "e1", voterId = voterId, outcome = outcome, idempotencyKey = "k$at", createdAtEpochMs = at)
        // The server shows a and b pending and c already not_home; the single stop holds a and b.
        val session = SmartTurfSessionResponse(sessionId = "s1", eventId = "e1", status = "active",
            assignedVoters = listOf(voter("a"), voter("b"), voter("c", "not_home")),
            assignedStops = listOf(SmartTurfStop(stopId = "st1", lat = 0.0, lng = 0.0, label = "1 Main", voters = listOf(voter("a"), voter("b")))))
        // a is queued twice, supporter at 1 then opposed at 2, and c once with the outcome the
        // server already reports.
        val queue = listOf(turfKnock("a", "supporter", 1), turfKnock("a", "opposed", 2), turfKnock("c", "not_home", 3))

        val shown = SmartTurfOfflineStateLogic.applyPendingStates(session, queue)
        // The overlay shows a's later queued outcome, opposed, while b stays pending.
        assertEquals(listOf("opposed", "pending"), shown.assignedStops.single().voters.map { it.status })
        // The stop's count comes from the overlaid statuses: only a has an outcome, because b is
        // still pending.
        assertEquals(1, shown.assignedStops.single().completedCount)
        assertEquals(1, shown.completedCount)
        // The server already has c's outcome; a's newest knock is still waiting.
        assertEquals(listOf("a"), SmartTurfOfflineStateLogic.removeConfirmedEntries(queue, session).map { it.voterId })
    }
}
