/*
 * Drives the Coach tab end to end through AppDriver, which launches the app, signs in and reads
 * the backend's state under its lock. Every test begins with openCoach, which waits for both the
 * greeting and the Send button, so the greeting's stream has finished before the test types, stops
 * or sends. history gathers the content of every stored chat message across all threads, so tests
 * can count what was persisted apart from what the screen shows.
 */
package com.drarirel.app.ui.chat

import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Coach tab against the stand-in coach: the greeting and history, a quick action's tool, stopping a reply, a failed send. */
@RunWith(AppTestRunner::class)
class CoachTest {
    @get:Rule
    val app = AppDriver()

    /**
     * Used with substring matching, so only this opening sentence of the greeting has to appear.
     */
    private val greeting = "Hi Ann! I'm your coach for Rivera for State House."

    private fun openCoach() {
        app.launch().signIn()
        app.openTab("Coach")
        app.waitFor(greeting, substring = true)
        // Waiting for Send as well as the greeting means streaming has ended, so the Send button
        // is showing and not the Stop button.
        waitForSendButton()
    }

    /** Streaming has ended: the input's Stop button is Send again. */
    private fun waitForSendButton() =
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isNotEmpty() }

    /**
     * Flattens the messages of every history entry and keeps each one's content, read under the
     * backend's lock so the list is a single snapshot.
     */
    private fun history() = app.backend.locked { app.backend.chat.history.values.flatten().map { it.getValue("content").toString() } }

    @Test
    fun theFirstOpenGreetsAndAReopenShowsTheHistory() {
        openCoach()
        // One stored message means the greeting was saved once. The same count after the relaunch
        // shows that reopening showed the saved history instead of adding a second greeting.
        app.waitUntil { history().size == 1 }
        app.relaunch()
        app.openTab("Coach")
        app.waitFor(greeting, substring = true)
        assertEquals(1, history().size)
    }

    @Test
    fun showMyProgressAnswersWithTheUsersCountsAndShowsTheToolsPill() {
        openCoach()
        app.click("Show my progress")
        val (total, contacted, supporters) = app.backend.locked {
            val mine = app.backend.people.contacts.filter { it.ownerId == "u-ann" && it.campaignId == "c-rivera" }
            Triple(mine.size, mine.count { it.contacted }, mine.count { it.contactOutcome == "supporter" })
        }
        app.waitFor("You have $total contacts: $contacted contacted and $supporters supporters so far.")
        app.waitFor("Checked summary")
    }

    @Test
    fun stoppingAReplyKeepsWhatArrivedAndEndsStreaming() {
        openCoach()
        // Slows the reply's chunks so that Stop can land while the reply is still arriving.
        app.backend.chat.chunkDelayMs = 300
        app.type("Ask your coach…", "What about Butler St?")
        app.clickDescription("Send")
        app.waitFor("You said:", substring = true)
        app.clickDescription("Stop")
        waitForSendButton()
        // 1500 ms covers five 300 ms chunk delays, so any text that still arrived after Stop would
        // be on screen by the checks below.
        Thread.sleep(1500)
        app.compose.waitForIdle()
        assertFalse(app.exists("from your data.", substring = true))
        app.waitFor("You said:", substring = true)
        // The part that arrived stays, and stopping shows no cancellation text.
        assertFalse(app.exists("cancelled", substring = true))
    }

    @Test
    fun aSendWithTheBackendDownShowsTheConnectionErrorAndEndsStreaming() {
        openCoach()
        app.whileBackendIsDown {
            app.type("Ask your coach…", "Hello?")
            app.clickDescription("Send")
            app.waitFor("Failed to connect", substring = true)
            waitForSendButton()
        }
    }
}
