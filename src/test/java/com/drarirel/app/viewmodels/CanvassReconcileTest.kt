package com.drarirel.app.viewmodels

import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import org.junit.Assert.assertEquals
import org.junit.Test

/** A household list fetched from the server against the knocks just made on this device. */
class CanvassReconcileTest {
    private fun door(id: String, status: CanvassStatus, note: String? = null) =
        Household(id = id, firstName = "A", lastName = id, address = "1 Main St", city = "C", zip = "15201",
            lat = 0.0, lng = 0.0, canvassStatus = status, lastNote = note)

    @Test
    fun aFetchedOlderStateDoesNotUndoAKnockMadeMomentsAgo() {
        // A fixed clock makes the ages exact: v1 is 1_000_000 − 990_000 = 10 s old and v2 is 120 s
        // old, against a 90 s window.
        val now = 1_000_000L
        val local = listOf(door("v1", CanvassStatus.SUPPORTER), door("v2", CanvassStatus.SUPPORTER),
            door("v3", CanvassStatus.NOT_SUPPORTER), door("v4", CanvassStatus.UNVISITED))
        val fetched = listOf(door("v1", CanvassStatus.UNDECIDED), door("v2", CanvassStatus.UNDECIDED),
            door("v3", CanvassStatus.UNVISITED), door("v4", CanvassStatus.SUPPORTER))
        val merged = CanvassLogic.mergeHouseholds(
            incoming = fetched,
            existing = local,
            recentWriteTimestamps = mapOf("v1" to now - 10_000L, "v2" to now - 120_000L),
            pendingResetVoterIds = setOf("v4"),
            now = now,
            windowMs = 90_000L,
        )
        // v1 was knocked 10 s ago; v2's knock is older than the window, so the server wins; v3's
        // recorded answer isn't wiped by an unvisited row; v4's reset is still on its way.
        assertEquals(
            listOf(CanvassStatus.SUPPORTER, CanvassStatus.UNDECIDED, CanvassStatus.NOT_SUPPORTER, CanvassStatus.UNVISITED),
            merged.map { it.canvassStatus },
        )
    }

    @Test
    fun queuedWritesOverlayTheListAndAResetClearsTheDoor() {
        val list = listOf(door("v1", CanvassStatus.UNVISITED), door("v2", CanvassStatus.SUPPORTER, note = "yard sign"),
            door("v3", CanvassStatus.SUPPORTER, note = "dog in yard"))
        val writes = listOf(
            CanvassLogic.PendingCanvassWrite("v1", CanvassStatus.OTHER, "not_home", "back at 6", null, isReset = false),
            CanvassLogic.PendingCanvassWrite("v2", CanvassStatus.UNVISITED, null, null, null, isReset = true),
            // A write that keeps what it leaves out: v3's note stays.
            CanvassLogic.PendingCanvassWrite("v3", CanvassStatus.UNDECIDED, null, null, null, preserveExistingFieldsWhenOmitted = true, isReset = false),
        )
        val shown = CanvassLogic.applyPendingWrites(list, writes)
        assertEquals(listOf(CanvassStatus.OTHER to "not_home", CanvassStatus.UNVISITED to null, CanvassStatus.UNDECIDED to null),
            shown.map { it.canvassStatus to it.subStatus })
        // The reset drops v2's note, while the keep-omitted write leaves v3's note in place.
        assertEquals(listOf("back at 6", null, "dog in yard"), shown.map { it.lastNote })
    }
}
