/*
 * Exercises Smart Turf through the UI: listing events, checking in to a walk, ordering doors by
 * the device position, recording knocks, queuing a knock while the backend is down, reacting to
 * doors added or reassigned on the backend, and sending stored pending records. The helpers read
 * the single walk session and a voter's recorded outcome straight from backend state. UI actions
 * are followed by waitFor or waitUntil, because backend writes happen asynchronously.
 */
package com.drarirel.app.ui.smartturf

import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import com.drarirel.app.services.repositories.PendingStateStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Smart Turf from Home's action: events, checking in near a cluster, knocks, offline knocks and live updates. */
@RunWith(AppTestRunner::class)
class SmartTurfTest {
    @get:Rule
    val app = AppDriver()

    /** At Linda Novak's door, 3512 Butler St, checked in to the Butler St walk. */
    private fun walkButler() {
        // The position is set before launch, so the app's first location already has the volunteer
        // at the door.
        app.standAt(40.46688, -79.96039)
        app.launch().signIn()
        app.click("Smart Turf")
        app.click("Saturday Butler St Walk")
        // Seeing this counter confirms the check-in succeeded and the door list loaded.
        app.waitFor("0 of 6 doors done")
    }

    /**
     * single() fails if there is no walk session or more than one.
     */
    private fun session() = app.backend.locked { app.backend.smartTurf.walks.values.single() }
    /**
     * Null when the event has no outcome for this voter, which is how an unsent knock is detected.
     */
    private fun outcome(voterId: String) = app.backend.locked { app.backend.smartTurf.outcomes["e-butler"]?.get(voterId)?.status }

    /** Clicks the outcome in the row of this voter (the nearest one below their name). */
    private fun clickForVoter(name: String, label: String) {
        app.compose.waitForIdle()
        val top = app.compose.onAllNodesWithText(name, substring = true)[0].fetchSemanticsNode().boundsInRoot.top
        val nodes = app.compose.onAllNodesWithText(label).fetchSemanticsNodes()
        // Among the label's nodes, this picks the one with the smallest top at or below the name.
        // With the name at 300 and labels at 120, 340 and 560, it clicks the one at 340. minBy
        // throws if no label lies below the name.
        val index = nodes.indices.filter { nodes[it].boundsInRoot.top >= top }.minBy { nodes[it].boundsInRoot.top }
        app.compose.onAllNodesWithText(label)[index].performClick()
    }

    @Test
    fun homesActionChecksInNearAClusterAndRecordsAKnock() {
        app.standAt(40.46688, -79.96039)
        app.launch().signIn()
        app.click("Smart Turf")
        app.waitFor("Saturday Butler St Walk")
        app.waitFor("Liberty Ave Evening Doors")
        app.waitFor("17 of 17 doors available")
        app.click("Saturday Butler St Walk")
        app.waitFor("0 of 6 doors done")

        // Whole addresses nearest the volunteer, nearest first; walking on, the stop they reach is highlighted.
        val stops = listOf("3512 Butler St", "3524 Butler St", "3500 Butler St", "3536 Butler St")
        // Reads the bounds afresh on each call, so it reflects the layout at that moment.
        fun top(text: String) = app.compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top
        // The list is shown nearest first, so sorting by screen position must leave the expected
        // order unchanged.
        assertEquals(stops, stops.sortedBy { top(it) })
        app.standAt(40.46704, -79.96017)
        app.waitFor("Nearest stop")
        // Since the stops are in screen order, the last one whose top lies above the marker is the
        // stop the marker sits under.
        assertEquals("3536 Butler St", stops.last { top(it) < top("Nearest stop") })

        clickForVoter("Linda Novak", "Supporter")
        app.waitFor("✓ Supporter")
        // The check mark appears at once; the backend write lands later, so the test polls for it.
        app.waitUntil { outcome("v007") == "supporter" }
        app.clickDescription("Refresh")
        // The done count changes only after a refresh.
        app.waitFor("1 of 6 doors done")
    }

    @Test
    fun aKnockMadeWhileTheBackendIsDownIsSentOnTheNextVisit() {
        walkButler()
        app.whileBackendIsDown {
            clickForVoter("Linda Novak", "Not Home")
            app.waitFor("✓ Not Home")
        }
        // The knock shown while the backend was down never reached it.
        assertEquals(null, outcome("v007"))
        app.clickDescription("Back")
        app.clickDescription("Back")
        app.click("Smart Turf")
        // Reopening Smart Turf is what sends the queued knock.
        app.waitUntil { outcome("v007") == "not_home" }
    }

    @Test
    fun liveUpdatesAddDoorsAndAReassignmentEndsTheWalk() {
        walkButler()
        val id = session().id
        app.backend.smartTurf.addDoors(id, listOf("v013"))
        // The added door shows up without a refresh, and the count goes from 6 to 7.
        app.waitFor("0 of 7 doors done")
        // The new door may be off screen in the lazy list, so the test scrolls to the key the list
        // gives it.
        app.compose.onNode(hasScrollToKeyAction()).performScrollToKey("e-butler:220 Fisk St")
        app.waitFor("Hector Diaz", substring = true)

        app.backend.smartTurf.reassign(id, "An organizer moved your doors to another volunteer.")
        app.waitFor("An organizer moved your doors to another volunteer.")
        app.waitUntilGone("Linda Novak · DEM")
        // A reassignment ends the walk: the message shows and the door rows and counter go away.
        assertEquals(false, app.exists("doors done", substring = true))

        // The dropped walk is not restored on the next start, even while the backend is down.
        app.relaunch()
        app.click("Smart Turf")
        app.waitFor("Saturday Butler St Walk")
        app.whileBackendIsDown {
            app.click("Saturday Butler St Walk")
            // With the backend down, reopening the walk fails, and the stale counter must not come
            // back from local storage.
            app.waitFor("Failed to connect", substring = true)
            assertEquals(false, app.exists("doors done", substring = true))
        }
    }

    @Test
    fun aQueuedKnockIsSentThoughAnotherStoredRecordNoLongerReads() {
        app.launch().signIn()
        // Left by an earlier run: Linda's knock, and a record whose payload this version can't read.
        fun record(voterId: String, payload: String) = PendingStateStore.PendingStateRecord(
            "smart_turf_voter", "c-rivera", "e-butler:$voterId", payload, "k-$voterId", PendingStateStore.SyncStatus.PENDING, 1L)
        runBlocking {
            // Both records are written before Smart Turf opens, so the sync on opening sees them;
            // the second payload has no voter or outcome.
            PendingStateStore(ApplicationProvider.getApplicationContext()).writeBucket("smart_turf_voter", "c-rivera", listOf(
                record("v007", """{"eventId":"e-butler","voterId":"v007","outcome":"supporter","idempotencyKey":"k-v007"}"""),
                record("v008", """{"eventId":"e-butler"}"""),
            ))
        }
        app.click("Smart Turf")
        // Only the readable knock is checked, so the test passes only if the unreadable record
        // doesn't stop the rest of the queue.
        app.waitUntil { outcome("v007") == "supporter" }
    }
}
