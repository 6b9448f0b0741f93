/*
 * Checks the Home tab through the screen and, where the screen is not enough, through the
 * activity's view models, which are fetched with ViewModelProvider inside scenario.onActivity.
 * Tests change backend records under its lock and then wait, using Compose's waitUntil for up to
 * 10 seconds, until the app shows the change on screen or in a view-model field. The Rolodex is
 * opened by a People button that is not the navigation tab, and tests step through it person by
 * person.
 */
package com.drarirel.app.ui.home

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Home tab: the dashboard, switching campaign, signing out, refreshing and the Rolodex. */
@RunWith(AppTestRunner::class)
class HomeTest {
    @get:Rule
    val app = AppDriver()

    private fun authVM(): AuthViewModel {
        lateinit var vm: AuthViewModel
        // onActivity runs the block on the activity before returning, so vm is set. The provider
        // returns the activity's existing AuthViewModel, not a new one.
        app.scenario!!.onActivity { vm = ViewModelProvider(it)[AuthViewModel::class.java] }
        return vm
    }

    private fun contact(id: String) = app.backend.locked { app.backend.people.contacts.first { it.id == id } }

    @Test
    fun switchingCampaignShowsTheOtherOnesNameConfigAndContacts() {
        app.launch().signIn()
        app.waitFor("Rivera for State House", substring = true)
        // The campaign's name also acts as the button that opens the campaign switcher.
        app.click("Rivera for State House", substring = true)
        app.click("Council Slate 2027")
        app.waitFor("Council Slate 2027", substring = true)
        // The name can change before the config has loaded, so the config's candidate is awaited
        // on its own.
        app.compose.waitUntil(10_000) { authVM().campaignConfig?.candidateName == "Dana Brooks" }
        app.openTab("People")
        app.waitFor("Dana Friend")
        assertFalse(app.exists("Priya Patel"))
    }

    @Test
    fun signingOutReturnsToSignInAndStaysSignedOut() {
        app.launch().signIn()
        app.clickDescription("Sign out")
        app.waitFor("Welcome back")
        // Signing out must also remove the session on the backend, leaving its sessions map empty.
        assertEquals(emptyMap<String, String>(), app.backend.locked { app.backend.sessions.toMap() })
        app.relaunch()
        app.waitFor("Welcome back")
    }

    @Test
    fun pullingToRefreshReloadsAndTheIndicatorStops() {
        app.launch().signIn()
        app.waitFor("Supporters")
        // Changes the record only on the backend, so the app can show it only after a reload.
        app.backend.locked { contact("ct-jordan").contactOutcome = "supporter"; contact("ct-jordan").contacted = true }
        // A downward swipe on the scrollable that holds the Supporters card starts
        // pull-to-refresh.
        app.compose.onNode(hasScrollAction() and androidx.compose.ui.test.hasAnyDescendant(hasText("Supporters"))).performTouchInput { swipeDown() }
        app.compose.waitUntil(10_000) {
            var supporters = 0
            app.scenario!!.onActivity { supporters = ViewModelProvider(it)[ContactsViewModel::class.java].totalSupporters }
            // A count of 2 means the refresh loaded the changed contact.
            supporters == 2
        }
        app.compose.waitUntil(10_000) {
            // The refresh indicator is an indeterminate progress node, so none being left means it
            // has stopped.
            app.compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
                .fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun theRolodexMovesToTheNextPersonAfterASave() {
        app.launch().signIn()
        // Excludes the navigation tab of the same name, leaving the Home screen's People button
        // that opens the Rolodex.
        app.compose.onNode(hasText("People") and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        app.waitFor("1 of 2")
        app.waitFor("Marcus Johnson")
        app.click("Log Outcome")
        app.click("CALL")
        app.click("SUPPORTER")
        app.click("Save & Next")
        app.waitUntil { contact("ct-marcus").contactOutcome == "supporter" }
        // Saving moves the Rolodex on: the count drops from 1 of 2 to 1 of 1, and the next person
        // shows.
        app.waitFor("1 of 1")
        app.waitFor("Jordan Blake")
    }

    @Test
    fun aPersonJustAddedIsInTheRolodexAndTheirTextCarriesTheSenderAndTheCampaignsTemplate() {
        val cara = "cara.lead@example.org"
        // Signs in as a second user with the password the driver holds for that address.
        app.launch().signIn(cara, AppDriver.passwordOf(cara))
        app.click("Quick Add")
        app.type("First Name", "Nina")
        app.type("Last Name", "Brooks")
        app.type("Phone", "4125550000")
        app.click("SAVE", substring = true)
        // This user starts with no contacts in the campaign, so a size of 1 means the save landed.
        app.waitUntil { app.backend.locked { app.backend.people.contactsOf("u-cara", "c-rivera").size == 1 } }
        app.waitUntilGone("Brooks") // Quick Add clears its fields for the next person
        app.clickDescription("Close")
        app.compose.onNode(hasText("People") and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        app.waitFor("Nina Brooks")
        // The card's call and text icons, beside the phone, have no label.
        val icons = hasAnyAncestor(isDialog()) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)
        // Index 1 is the second unlabelled button in the dialog, the text icon, and it starts the
        // SMS activity checked below.
        app.compose.onAllNodes(icons)[1].performClick()
        val body = android.net.Uri.decode(app.nextStartedActivity()!!.data.toString().substringAfter("body="))
        // The sender is the user now signed in, filled into the same campaign template.
        assertEquals("Hi Nina, it's Cara Fieldlead from the Rivera campaign. Can Maria count on your vote on Nov 2?", body)
    }
}
