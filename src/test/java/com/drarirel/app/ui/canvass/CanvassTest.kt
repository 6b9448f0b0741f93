/*
 * Runs the canvassing screen end to end from a fixed position. It covers nearby doors in distance
 * order, recording and changing knocks, undo, knocks queued while the backend is down, sample
 * mode, map pins, script mode, list info and the jump to the coach. Most tests begin with
 * openCanvass, which sets the position, launches, signs in and waits for door v007's row. Results
 * are checked by reading the door's record from the backend under locked, usually inside
 * waitUntil, because saves land asynchronously.
 */
package com.drarirel.app.ui.canvass

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Canvassing from the volunteer's position: the doors near them, recording knocks, the queue, script mode and the map. */
@RunWith(AppTestRunner::class)
class CanvassTest {
    @get:Rule
    val app = AppDriver()
    /**
     * The application context, used to write shared preferences before the app launches.
     */
    private val application = ApplicationProvider.getApplicationContext<Application>()

    /** Linda Novak's door, 3512 Butler St. */
    private val lat = 40.46689
    private val lng = -79.96036

    private fun openCanvass() {
        app.standAt(lat, lng)
        app.launch().signIn()
        app.click("Start Canvassing")
        app.waitFor("Linda Novak")
    }

    /**
     * The backend's current record for a door in campaign c-rivera, read while holding the
     * backend's lock.
     */
    private fun door(voterId: String) = app.backend.locked { app.backend.canvass.door("c-rivera", voterId) }

    /** Clicks the button with this label in the row of this household (the nearest one below its name). */
    private fun clickInRow(name: String, label: String) {
        app.waitFor(label)
        // Waiting for idle after the label appears keeps the bounds read below from being taken
        // mid-layout.
        app.compose.waitForIdle()
        // The first node carrying the name gives the row's top edge.
        val top = app.compose.onAllNodesWithText(name)[0].fetchSemanticsNode().boundsInRoot.top
        val nodes = app.compose.onAllNodesWithText(label).fetchSemanticsNodes()
        // Among label nodes at or below that edge, the nearest one belongs to this row. For
        // example, with the name at 280 and labels at 300 and 420, the 300 one is picked. minBy
        // throws if no label lies at or below the name.
        val index = nodes.indices.filter { nodes[it].boundsInRoot.top >= top }.minBy { nodes[it].boundsInRoot.top }
        // The index refers to the fetched list, so it relies on the fresh query returning the
        // nodes in the same order.
        app.compose.onAllNodesWithText(label)[index].performClick()
    }

    /** The seeded voters' addresses within 800 m, nearest first. */
    private fun expectedAddresses(): List<String> = app.backend.locked {
        // Location.distanceBetween writes the distance in metres into the first slot of the array,
        // which is then read out.
        app.backend.people.voters.map { v ->
            val d = FloatArray(1).also { Location.distanceBetween(lat, lng, v.lat, v.lng, it) }[0]
            v.address to d
        }.filter { it.second <= 800f }.sortedBy { it.second }.map { it.first }
    }

    @Test
    fun theDoorsWithinReachListNearestFirst() {
        openCanvass()
        val expected = expectedAddresses()
        val shown = app.backend.locked { app.backend.people.voters.associate { it.fullName to it.address } }
        // Each visible node with a voter's name maps to that voter's address, sorted by vertical
        // position, giving the addresses in on-screen order; a name shown twice counts twice.
        fun rows() = shown.keys.flatMap { name -> app.compose.onAllNodesWithText(name).fetchSemanticsNodes().map { it.boundsInRoot.top to name } }
            .sortedBy { it.first }.map { shown.getValue(it.second) }
        // The test waits for at least two rows, then compares only as many leading addresses as
        // are on screen, since the list need not show every door.
        app.compose.waitUntil(10_000) { rows().size >= 2 }
        assertEquals(expected.take(rows().size), rows())
    }

    @Test
    fun notHomeShowsOnTheRowAndInTheStatsAfterARefresh() {
        openCanvass()
        clickInRow("Linda Novak", "Not Home")
        // Not Home is stored as status other with subStatus not_home, as the next line checks.
        app.waitUntil { door("v007").subStatus == "not_home" }
        assertEquals("other", door("v007").status)
        app.click("Done")
        app.clickDescription("Refresh nearby households")
        app.waitFor("Not Home")
        app.click("1/", substring = true)
        app.waitFor("List Info")
        app.waitFor("Knocked Today")
    }

    @Test
    fun aRecordedDoorsBadgeOpensItsFlowAgainToChangeTheAnswer() {
        openCanvass()
        clickInRow("Linda Novak", "Not Home")
        app.click("Done")
        app.waitUntil { door("v007").subStatus == "not_home" }
        // A second tap on the row's Not Home reopens the question, so the answer can be changed to
        // Supporter.
        clickInRow("Linda Novak", "Not Home")
        app.waitFor("How did Linda answer?")
        clickInRow("Linda Novak", "Supporter")
        app.waitUntil { door("v007").status == "supporter" }
    }

    @Test
    fun otherThenRefusedRecordsARefusal() {
        openCanvass()
        clickInRow("Linda Novak", "Other")
        app.click("Refused")
        // Choosing Other and then Refused is stored as the refused subStatus.
        app.waitUntil { door("v007").subStatus == "refused" }
    }

    @Test
    fun undoingTheFirstChoiceResetsTheDoor() {
        openCanvass()
        clickInRow("Linda Novak", "Supporter")
        app.waitUntil { door("v007").status == "supporter" }
        app.click("Undo")
        app.waitUntil { door("v007").status == "unvisited" }
        // Undo returns the door to unvisited and also clears its survey responses to null.
        assertEquals(null, door("v007").surveyResponses)
    }

    @Test
    fun aKnockMadeWhileTheBackendIsDownIsSentByRetryAndOnlyOnce() {
        openCanvass()
        // Recording while the backend is down leaves the knock queued behind a Retry prompt; Retry
        // sends it once the backend is back.
        app.whileBackendIsDown {
            clickInRow("Linda Novak", "Not Home")
            app.waitFor("Couldn't save knock — tap Retry")
        }
        app.click("Retry")
        app.waitUntil { door("v007").subStatus == "not_home" }

        // The same idempotency key again, with another outcome: the door keeps the first.
        val (key, token) = app.backend.locked { app.backend.canvass.applied.keys.single() to app.backend.sessions.keys.single() }
        // Replays that key with another status, sequence and device, posted straight to the record
        // endpoint with the session's bearer token.
        val body = """{"voterId":"v007","status":"supporter","idempotencyKey":"$key","clientMutationId":"m2","clientSequence":99,""" +
            """"clientDeviceId":"other","clientCreatedAtEpochMs":1}"""
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(app.backend.baseUrl + "api/canvass/record")).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Authorization", "Bearer $token").header("X-Campaign-Id", "c-rivera").header("Content-Type", "application/json").build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // The server answers 200, yet the door keeps its first outcome and still holds one knock,
        // so the repeated key changed nothing.
        assertEquals(200, response.statusCode())
        assertEquals("other", door("v007").status)
        assertEquals(1, app.backend.locked { app.backend.canvass.knocks.size })
    }

    @Test
    fun sampleModeListsTheBuiltInDoorsAndSendsNothing() {
        // Turns on sample data in the preferences before launch; commit writes synchronously, so
        // the app sees the flag when it starts.
        application.getSharedPreferences("threshold_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean(com.drarirel.app.config.AppConstants.CANVASS_MOCK_DATA_ENABLED, true).commit()
        app.launch().signIn()
        app.click("Start Canvassing")
        app.waitFor("Diana Vargas")
        clickInRow("Diana Vargas", "Supporter")
        app.waitFor("Top issue")
        // An empty applied map shows the sample-mode knock never reached the backend.
        assertTrue(app.backend.locked { app.backend.canvass.applied.isEmpty() })
    }

    @Test
    fun tappingADoorOnTheMapSelectsItsRow() {
        openCanvass()
        // A far door whose pin no later pin covers.
        val pins = app.compose.onAllNodesWithContentDescription("Door ", substring = true).fetchSemanticsNodes()
        // last throws if every pin is covered. The chosen index is reused in a fresh query below,
        // which must list the pins in the same order.
        val index = pins.indices.last { i -> pins.drop(i + 1).none { it.boundsInRoot.contains(pins[i].boundsInRoot.center) } }
        // The voter's name is the pin's content description without the "Door " prefix.
        val name = pins[index].config[SemanticsProperties.ContentDescription].single().removePrefix("Door ")
        val voter = app.backend.locked { app.backend.people.voters.first { it.fullName == name } }
        app.compose.onAllNodesWithContentDescription("Door ", substring = true)[index].performClick()
        // The selection is expected to show the last name with the house number, taken as the
        // address text before its first space.
        app.waitFor("${voter.lastName} ${voter.address.substringBefore(' ')}")
        // assertIsDisplayed throws until the selected row is on screen, so runCatching turns it
        // into a condition to poll.
        app.compose.waitUntil(10_000) {
            runCatching { app.compose.onAllNodesWithText(name)[0].assertIsDisplayed() }.isSuccess
        }
    }

    @Test
    fun scriptModeSavesASupporterWithAnAnswerAndSwipesToTheNextPersonThere() {
        openCanvass()
        // Scrolls the lazy list to the item keyed v001 so that its row exists before clickInRow
        // looks for it.
        app.compose.onNode(hasScrollToKeyAction()).performScrollToKey("v001")
        clickInRow("Ann Lee", "Script")
        app.waitFor("TALKING POINTS")
        app.waitFor("Hi, I'm Ann Organizer, a neighbor volunteering for Maria Rivera.")
        app.clickChip("Yes")
        app.click("Select...")
        app.click("Transit")
        app.click("Save")
        app.waitUntil { door("v001").status == "supporter" }
        // The chosen issue is stored under the question id q-issue.
        assertEquals(mapOf("q-issue" to "Transit"), door("v001").surveyResponses)
        // The swipe targets the scrollable node that contains "TALKING POINTS", that is, the
        // script pane, to move to the next person at the same address.
        app.compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("TALKING POINTS"))).performTouchInput { swipeLeft() }
        app.waitFor("Swipe left for Ann Lee, also at this address")
    }

    @Test
    fun syncNowInTheListInfoSendsAQueuedKnock() {
        openCanvass()
        app.whileBackendIsDown {
            clickInRow("Linda Novak", "Not Home")
            app.waitFor("Couldn't save knock — tap Retry")
        }
        // Dismissing the prompt leaves the knock queued, so that Sync Now in list info has
        // something to send.
        app.clickDescription("Dismiss")
        app.click("1/", substring = true)
        // The list's total should equal the number of seeded voters within 800 m of the position.
        val total = expectedAddresses().size
        app.waitFor("Total Doors")
        app.waitFor("of $total")
        app.click("Sync Now")
        app.waitUntil { door("v007").subStatus == "not_home" }
    }

    @Test
    fun aContactLivingNearbyIsListedUnderTheDoors() {
        openCanvass()
        // ct-jordan is the key of a contact item in the same lazy list, below the doors.
        app.compose.onNode(hasScrollToKeyAction()).performScrollToKey("ct-jordan")
        app.waitFor("NEARBY CONTACTS")
        app.waitFor("Jordan Blake")
    }

    @Test
    fun theCoachJumpReturnsToTheTabsOnCoach() {
        openCanvass()
        app.clickDescription("AI Chat")
        app.waitFor("Messages")
        // Matching on both the text and the Tab role picks the tab itself, not other "Coach" text,
        // and the jump must leave that tab selected.
        app.compose.onNode(hasText("Coach") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertIsSelected()
        app.waitFor("Hi Ann!", substring = true)
    }
}
