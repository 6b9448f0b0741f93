/*
 * Checks the Messages tab against the backend's messaging state: the channel list, a thread,
 * sending, new channels and direct messages, and loading older pages. Tests seed or read channels
 * under the backend's lock and drive the screen through AppDriver. They read MessagingViewModel
 * whenever a value is not in the semantics tree, such as the unread total or how many messages are
 * loaded. openMessages waits for a channel row, so the list has loaded before any test acts.
 */
package com.drarirel.app.ui.messaging

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.performScrollToIndex
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import com.drarirel.app.viewmodels.MessagingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.MessagingDomain
import java.time.Instant

/** The Messages tab against the stand-in: channels, a thread, sending, the rate limit, new channels and DMs, older pages. */
@RunWith(AppTestRunner::class)
class MessagesTest {
    @get:Rule
    val app = AppDriver()

    private fun channel(id: String) = app.backend.locked { app.backend.messaging.channels.first { it.id == id } }
    /**
     * Contents in stored order. The counts below are the seeded messages plus the ones sent.
     */
    private fun messagesIn(id: String) = app.backend.locked { channel(id).messages.map { it.content } }

    /** The count on the tab's badge (the badge itself is drawn inside the tab, out of the semantics tree). */
    private fun tabBadge(): Int {
        // Stays -1 if the block never runs, a value no expected count can equal.
        var unread = -1
        app.scenario!!.onActivity { unread = ViewModelProvider(it)[MessagingViewModel::class.java].totalUnread }
        return unread
    }

    private fun openMessages() {
        app.launch().signIn()
        app.openTab("Messages")
        app.waitFor("# general")
    }

    private fun send(text: String) {
        app.type("Message", text)
        app.clickDescription("Send")
        // Waiting for the text to appear means each send has finished before the next one starts.
        app.waitFor(text)
    }

    @Test
    fun theListShowsTheGroupsWithUnreadCountsAndTheTabBadge() {
        openMessages()
        app.waitFor("Team channels"); app.waitFor("Broadcasts"); app.waitFor("Direct messages")
        app.waitFor("# announcements")
        app.waitFor("Ben Volunteer: I can take Fisk St.")
        // The view-model total must reach 3, and the visible "3" is a channel row's unread count,
        // because the badge is not in the tree.
        app.compose.waitUntil(10_000) { tabBadge() == 3 }
        app.waitFor("3")
        assertFalse(app.exists("# council-volunteers"))
    }

    @Test
    fun openingAChannelShowsItsMessagesAndClearsItsUnreadCount() {
        openMessages()
        app.click("# general")
        app.waitFor("Welcome to the team channel!")
        app.waitFor("Turf packets are ready for Saturday.")
        app.waitFor("Cara Fieldlead")
        // Opening the thread stores a last-read marker for the user on the backend.
        app.waitUntil { channel("ch-general").lastRead["u-ann"] != null }
        app.clickDescription("Back")
        app.waitFor("# general")
        // Both the view-model total and the row's visible count must clear.
        app.compose.waitUntil(10_000) { tabBadge() == 0 && !app.exists("3") }
    }

    @Test
    fun aSentMessageIsThereAfterAReloadAndTheFifthInAMinuteIsRefused() {
        openMessages()
        app.click("# general")
        app.waitFor("I can take Fisk St.")
        (1..4).forEach { n ->
            send("Knocking Butler St, round $n")
            // The channel starts with 3 messages, so round n leaves 3 + n, and round 4 leaves 7.
            app.waitUntil { messagesIn("ch-general").size == 3 + n }
        }
        app.type("Message", "One more")
        app.clickDescription("Send")
        // A fifth send within the same minute is refused by the limit.
        app.waitFor("Slow down — you can send up to 4 messages per minute.")
        // Still 7, because the refused message was not stored.
        assertEquals(7, messagesIn("ch-general").size)

        app.relaunch()
        app.openTab("Messages")
        app.click("# general")
        app.waitFor("Knocking Butler St, round 4")
    }

    @Test
    fun aNewChannelWithTwoTeammatesAppearsInTheList() {
        openMessages()
        app.clickDescription("New channel")
        app.type("Channel name", "Fisk St team")
        app.click("Ben Volunteer · volunteer")
        app.click("Cara Fieldlead · organizer")
        app.click("Create")
        app.waitFor("# Fisk St team")
        val created = app.backend.locked { app.backend.messaging.channels.single { it.name == "Fisk St team" } }
        // The creator is added as a member alongside the two picked teammates.
        assertEquals(setOf("u-ann", "u-ben", "u-cara"), created.members.toSet())
        app.clickDescription("Back")
        app.waitFor("# Fisk St team")
    }

    @Test
    fun aDirectMessageOpensAndASecondStartReusesIt() {
        openMessages()
        // Starting a direct message with the same person twice must reuse the first channel.
        repeat(2) {
            app.clickDescription("New direct message")
            app.click("Ben Volunteer · volunteer")
            app.waitFor("Ben Volunteer")
            app.clickDescription("Back")
            app.waitFor("Direct messages")
        }
        app.waitFor("Ben Volunteer")
        // After two starts there is still only one direct channel.
        assertEquals(1, app.backend.locked { app.backend.messaging.channels.count { it.channelType == "direct" } })
    }

    @Test
    fun scrollingToTheTopLoadsTheEarlierPage() {
        app.backend.locked {
            val general = channel("ch-general")
            val start = Instant.parse("2026-12-02T10:00:00Z")
            (1..60).forEach { n ->
                general.messages += MessagingDomain.Message("bulk-$n", if (n % 2 == 0) "u-ben" else "u-cara", "Update $n", "text", start.plusSeconds(60L * n))
            }
        }
        openMessages()
        app.click("# general")
        app.waitFor("Update 60")
        // The first message is on an earlier page, so it has not loaded yet.
        assertFalse(app.exists("Welcome to the team channel!"))
        app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        app.compose.waitUntil(10_000) {
            // Scrolls again on each poll, because each load adds earlier messages above and index
            // 0 changes.
            app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            app.exists("Welcome to the team channel!")
        }
    }

    @Test
    fun aLongRunFromOneSenderOpensAtItsNewestMessage() {
        app.backend.locked {
            val start = Instant.parse("2026-12-02T10:00:00Z")
            (1..60).forEach { n -> channel("ch-general").messages += MessagingDomain.Message("run-$n", "u-ben", "Note $n", "text", start.plusSeconds(60L * n)) }
        }
        openMessages()
        app.click("# general")
        app.waitFor("Note 60").assertIsDisplayed()
        var loaded = 0
        app.scenario!!.onActivity { loaded = ViewModelProvider(it)[MessagingViewModel::class.java].messages.size }
        // Only the newest page of 50 is loaded, and the thread still opens on its newest message.
        assertEquals(50, loaded)
    }
}
