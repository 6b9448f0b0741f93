/*
 * Checks a contact's detail sheet on the People tab. openContact opens a seeded contact and waits
 * for its outreach section, the test acts on the sheet, and then it checks the change both in the
 * backend's contact record and in what the sheet shows. contact looks a record up by id under the
 * backend's lock, and first throws if that id is absent.
 */
package com.drarirel.app.ui.contacts

import android.content.Intent
import android.net.Uri
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A contact's detail: logging outreach, setting an outcome, and texting them. */
@RunWith(AppTestRunner::class)
class ContactOutreachTest {
    @get:Rule
    val app = AppDriver()

    private fun contact(id: String) = app.backend.locked { app.backend.people.contacts.first { it.id == id } }

    private fun openContact(name: String) {
        app.launch().signIn()
        app.openTab("People")
        app.click(name)
        app.waitFor("LOG OUTREACH")
    }

    @Test
    fun aLoggedCallWithOutcomeAndSurveyAnswerShowsAfterAReload() {
        openContact("Marcus Johnson")
        app.clickChip("Call")
        app.clickChip("Supporter")
        app.click("Select...")
        app.click("Housing")
        app.type("Notes", "Wants a yard sign")
        app.click("Save outreach")
        // The save is asynchronous, so the test waits on the outcome. Once it has landed, the
        // method and survey answer from the same save can be asserted directly.
        app.waitUntil { contact("ct-marcus").contactOutcome == "supporter" }
        assertEquals("call", contact("ct-marcus").outreachMethod)
        assertEquals(mapOf("q-issue" to "Housing"), contact("ct-marcus").surveyResponses)
        app.clickDescription("Close")
        // Refreshing and reopening shows what the app reloaded from the backend, not the sheet's
        // local state.
        app.clickDescription("Refresh People")
        app.click("Marcus Johnson")
        app.waitFor("Called · Supporter")
        app.waitFor("Top issue: Housing")
        app.waitFor("Wants a yard sign")
    }

    @Test
    fun anOutcomeAloneFromThePicker() {
        openContact("Jordan Blake")
        app.click("Set outcome")
        app.clickOption("Undecided")
        app.waitUntil { contact("ct-jordan").contactOutcome == "undecided" }
        // Setting only an outcome also marks the contact as contacted.
        assertEquals(true, contact("ct-jordan").contacted)
        app.waitFor("Outcome: Undecided")
    }

    @Test
    fun textingFillsTheCampaignsTemplateForThatContact() {
        openContact("Priya Patel")
        app.click("Text")
        val intent = app.nextStartedActivity()!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The SMS URI carries the body as a query, so only the part before '?' is compared with
        // the stored phone.
        assertEquals("sms:${contact("ct-priya").phone}", intent.data.toString().substringBefore('?'))
        assertEquals(
            "Hi Priya, it's Ann Organizer from the Rivera campaign. Can Maria count on your vote on Nov 2?",
            Uri.decode(intent.data.toString().substringAfter("body=")),
        )
    }
}
