/*
 * Covers voter-file matching from the People and Home tabs. Most tests first run addGraceAndMatch,
 * which saves a new contact through Quick Add and starts matching for every contact not yet
 * matched, then compare the backend's contact records (matchStatus, bestVoterId, candidates,
 * userConfirmed) with what the list, detail and review screens show. segmentOf derives the
 * expected segment from the matched voter and the campaign config, so the label is not hard-coded.
 * One test rewrites the campaign config under the lock before launch, so the app loads a state
 * that is not two letters.
 */
package com.drarirel.app.ui.contacts

import androidx.compose.ui.test.performClick
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.StubBackend
import stubs.backend.segmentOf

/** Matching contacts to the voter file, and reviewing what it found. */
@RunWith(AppTestRunner::class)
class MatchingTest {
    @get:Rule
    val app = AppDriver()

    private fun contact(id: String) = app.backend.locked { app.backend.people.contacts.first { it.id == id } }

    /** Quick Add saves Grace Okafor and runs matching for everyone not yet matched. */
    private fun addGraceAndMatch() {
        app.launch().signIn()
        app.openTab("People")
        app.waitFor("Priya Patel")
        app.clickDescription("Add options")
        app.click("Quick Add")
        app.type("First Name", "Grace")
        app.type("Last Name", "Okafor")
        app.click("MATCH", substring = true)
        // Match saves the row, starts matching and closes the dialog.
        app.waitUntilGone("First Name")
    }

    @Test
    fun aContactInTheFileGetsThatVoterAndItsSegmentOneNotInItStaysUnmatched() {
        addGraceAndMatch()
        // The three contacts run are the new one and the two seeded contacts never matched. The
        // confirmed result and the ambiguous result both count toward the 2, and the unmatched one
        // does not.
        app.waitFor("Matched 2 of 3 contacts to the voter file")
        val marcusVoter = app.backend.locked { app.backend.people.voters.first { it.fullName == "Marcus Johnson" } }
        assertEquals("confirmed", contact("ct-marcus").matchStatus)
        assertEquals(marcusVoter.id, contact("ct-marcus").bestVoterId)
        assertEquals("unmatched", contact("ct-jordan").matchStatus)
        // The new contact has no fixed id, so it is found by first name. Having more than one
        // candidate leaves it ambiguous.
        assertEquals("ambiguous", app.backend.locked { app.backend.people.contacts.first { it.firstName == "Grace" }.matchStatus })

        // segmentOf returns a pair whose first value is the segment key. The map below turns that
        // key into the label the detail sheet shows, and getValue throws on a key it does not
        // list.
        val segment = segmentOf(marcusVoter, app.backend.locked { app.backend.campaigns.first { it.id == "c-rivera" }.config }).first
        app.click("Marcus Johnson")
        app.waitFor("Confirmed match")
        app.waitFor(mapOf("super-voter" to "Frequent", "sometimes-voter" to "Sometimes", "rarely-voter" to "Rarely").getValue(segment))
    }

    @Test
    fun confirmingTheSecondCandidateKeepsItAfterAReload() {
        addGraceAndMatch()
        app.waitFor("Matched 2 of 3 contacts to the voter file")
        app.click("Grace Okafor")
        app.click("Review match")
        app.waitFor("Who is Grace Okafor?")
        // candidates[1] is the second candidate in the backend's order. Its voter's full name is
        // what the review dialog lists.
        val second = app.backend.locked { app.backend.people.contacts.first { it.firstName == "Grace" }.candidates[1] }
        val secondName = app.backend.locked { app.backend.people.voter(second.voterId)!!.fullName }
        // The name may also appear as plain text, so only clickable nodes are matched, and the
        // first of these is tapped.
        app.compose.onAllNodes(androidx.compose.ui.test.hasText(secondName) and androidx.compose.ui.test.hasClickAction())[0].performClick()
        // userConfirmed is compared with true, because a null value must not count as confirmed.
        app.waitUntil { app.backend.locked { app.backend.people.contacts.first { it.firstName == "Grace" }.userConfirmed } == true }
        app.clickDescription("Refresh People")
        app.click("Grace Okafor")
        app.waitFor("Confirmed match")
        app.waitFor(secondName)
    }

    @Test
    fun rejectingAMatchClearsIt() {
        addGraceAndMatch()
        app.waitFor("Matched 2 of 3 contacts to the voter file")
        app.click("Marcus Johnson")
        app.click("Review match")
        app.click("None of these")
        app.waitUntil { contact("ct-marcus").matchStatus == "unmatched" }
        assertNull(contact("ct-marcus").bestVoterId)
        app.clickDescription("Close")
        app.clickDescription("Refresh People")
        app.waitFor("Priya Patel")
        // hasText matches whole text here, so exactly one node reading Matched remains. That is
        // the contact seeded as matched, and the rejected one no longer shows it.
        assertEquals(1, app.compose.onAllNodes(androidx.compose.ui.test.hasText("Matched")).fetchSemanticsNodes().size)
    }

    @Test
    fun aCampaignStateThatIsNotTwoLettersStopsMatching() {
        app.backend.locked {
            val i = app.backend.campaigns.indexOfFirst { it.id == "c-rivera" }
            val c = app.backend.campaigns[i]
            // Rebuilds the campaign with only its state changed, before launch, so the app loads
            // the bad config from the start.
            app.backend.campaigns[i] = StubBackend.Campaign(c.id, c.slug, c.orgName, JsonObject(c.config + ("state" to JsonPrimitive("Penn"))))
        }
        addGraceAndMatch()
        app.waitFor("Matching needs the campaign's state (two letters).")
        // A contact never run through matching can have a null status, and here null counts as
        // pending. The check therefore passes as long as matching never wrote a status.
        assertEquals("pending", contact("ct-marcus").matchStatus ?: "pending")
    }

    @Test
    fun contactsNeverMatchedCountAsUnmatchedOnHomeAndItsMatchContactsRunsThem() {
        app.launch().signIn()
        // Priya is seeded matched; Jordan and Marcus were never run through matching.
        app.waitFor("Unmatched 2", substring = true)
        app.click("Match Contacts")
        app.waitUntil { contact("ct-marcus").matchStatus == "confirmed" }
        assertEquals("unmatched", contact("ct-jordan").matchStatus)
    }
}
