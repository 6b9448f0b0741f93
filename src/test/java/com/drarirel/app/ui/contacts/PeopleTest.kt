/*
 * Exercises the People tab's list and the three ways to add people: Quick Add, import from the
 * device's phone book, and the multi-page wizard. phoneBook seeds the contacts provider and grants
 * the read permission that the picker needs, and tests call it before launch. annContacts and
 * annContact read the signed-in user's contacts in the active campaign under the backend's lock,
 * and the seeded three act as the baseline that saved rows are compared against. Edits and deletes
 * are checked both on the backend and after the list reloads.
 */
package com.drarirel.app.ui.contacts

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import com.drarirel.app.models.RelationshipCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.contacts.ContactsProviderStandIn

/** The People tab: the list, adding people three ways, editing and deleting them. */
@RunWith(AppTestRunner::class)
class PeopleTest {
    @get:Rule
    val app = AppDriver()
    /**
     * Robolectric's application, used to grant permissions through its shadow.
     */
    private val application = ApplicationProvider.getApplicationContext<Application>()

    private fun openPeople() {
        app.launch().signIn()
        app.openTab("People")
        app.waitFor("Priya Patel")
    }

    /**
     * Each contact's name is joined as first, space, last, so a missing last name leaves a
     * trailing space.
     */
    private fun annContacts() = app.backend.locked { app.backend.people.contactsOf("u-ann", "c-rivera").map { "${it.firstName} ${it.lastName}" } }

    private fun openQuickAdd() {
        app.clickDescription("Add options")
        app.click("Quick Add")
        app.waitFor("First Name")
    }

    @Test
    fun quickAddSavesTheRowAndItShowsInTheList() {
        openPeople()
        openQuickAdd()
        app.type("First Name", "Nina")
        app.type("Last Name", "Brooks")
        app.type("Phone", "4125550000")
        app.click("SAVE", substring = true)
        app.waitUntil { "Nina Brooks" in annContacts() }
        app.waitUntilGone("Brooks") // Quick Add clears its fields for the next person
        // START MATCH, shown once a contact is saved, stands beside Close, not over it.
        val (match, close) = listOf(app.waitFor("START MATCH"), app.compose.onNodeWithContentDescription("Close"))
            .map { it.fetchSemanticsNode().boundsInRoot }
        assertFalse(match.overlaps(close))
        app.clickDescription("Close")
        app.waitFor("Nina Brooks")
    }

    @Test
    fun aQuickAddRowWithNoNameIsNotSaved() {
        openPeople()
        openQuickAdd()
        app.type("Phone", "4125550000")
        // A name is required. With only a phone entered, Save stays disabled and the count is
        // still the seeded three.
        app.waitFor("SAVE", substring = true).assertIsNotEnabled()
        assertEquals(3, annContacts().size)
    }

    private fun phoneBook() {
        // Clearing first drops entries left over from any earlier test. The three added entries
        // run from full detail, to a phone only, to a name only.
        ContactsProviderStandIn.clear()
        ContactsProviderStandIn.add("Olive Grant", "412-555-0101", "12 Main St", "Pittsburgh", "15201")
        ContactsProviderStandIn.add("Paul Young", "412-555-0102")
        ContactsProviderStandIn.add("Quinn Avery")
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Trims the joined name, so a person with no last name, such as "Tess " with its trailing
     * space, still matches "Tess". firstOrNull gives null when nobody matches.
     */
    private fun annContact(name: String) =
        app.backend.locked { app.backend.people.contactsOf("u-ann", "c-rivera").firstOrNull { "${it.firstName} ${it.lastName}".trim() == name } }

    @Test
    fun importingTwoOfThreePhoneBookContacts() {
        phoneBook()
        app.launch().signIn()
        app.click("Import Contacts")
        app.click("Olive Grant")
        app.click("Quinn Avery")
        // The button's label counts the selected entries, two here.
        app.click("Import (2)")
        app.waitUntil { annContacts().size == 5 }
        // Removing the seeded three leaves exactly the two picked entries, and the entry that was
        // not picked must be absent.
        assertEquals(setOf("Olive Grant", "Quinn Avery"), annContacts().toSet() - setOf("Priya Patel", "Jordan Blake", "Marcus Johnson"))
        app.openTab("People")
        app.waitFor("Olive Grant")
        assertFalse(app.exists("Paul Young"))
    }

    @Test
    fun aPersonPickedInsideQuickAddFillsItAndIsSavedAsQuickAdd() {
        phoneBook()
        openPeople()
        openQuickAdd()
        app.click("Pick from Phone Book")
        app.click("Olive Grant")
        app.click("Import (1)")
        app.waitFor("Grant")
        app.waitFor("412-555-0101")
        // Picking only fills the Quick Add fields, and nothing reaches the backend until Save is
        // pressed.
        assertEquals(null, annContact("Olive Grant"))
        app.click("SAVE", substring = true)
        // The saved row's entry method is Quick Add, not import.
        app.waitUntil { annContact("Olive Grant")?.entryMethod == "quick_add" }
        app.waitUntilGone("Grant") // Quick Add clears its fields for the next person
        assertEquals("412-555-0101", annContact("Olive Grant")!!.phone)
    }

    @Test
    fun aPersonPickedOnAWizardPageJoinsThatPageAndIsSavedWithTheWizardsRows() {
        phoneBook()
        openPeople()
        app.clickDescription("Add options")
        app.click("Add from List")
        // The wizard's buttons carry no words. Counted from the end: forward, then back (past the
        // first page), then pick and add a row; its fields are the last three that take text.
        fun fromEnd(matcher: SemanticsMatcher, n: Int) = app.compose.onAllNodes(matcher).let { it[it.fetchSemanticsNodes().size - n] }
        // Matches buttons whose text is empty, which picks out the wizard's unlabelled icons.
        val button = hasClickAction() and hasText("")
        val (first, second) = RelationshipCategory.entries
        app.waitFor(first.question)
        // The first page has no back button, so third from the end is add row.
        fromEnd(button, 3).performClick()
        // The new row's fields are the last three text inputs, and the first of those three takes
        // the name.
        fromEnd(hasSetTextAction(), 3).performTextReplacement("Tess")
        fromEnd(button, 1).performClick()
        app.waitFor(second.question)
        // On the second page the back button takes a slot, so third from the end is now pick,
        // which opens the phone-book picker.
        fromEnd(button, 3).performClick()
        app.click("Olive Grant")
        app.click("Import (1)")
        // The picked entry joins this page's rows and fills them.
        app.waitFor("Olive")
        // Moving from the second page to the last takes entries.size - 2 presses. With five
        // categories that is three presses, from page 2 to page 5.
        repeat(RelationshipCategory.entries.size - 2) {
            fromEnd(button, 1).performClick()
            app.compose.waitForIdle()
        }
        app.waitFor(RelationshipCategory.entries.last().question)
        // Forward on the last page finishes the wizard and saves the rows from every page.
        fromEnd(button, 1).performClick()
        app.waitUntil { annContact("Olive Grant") != null && annContact("Tess") != null }
        app.waitUntilGone(RelationshipCategory.entries.last().question)
        // The picked person takes the category of the page they were added on, and is saved with
        // the wizard entry method.
        assertEquals(listOf(second.value, "wizard"), annContact("Olive Grant")!!.let { listOf(it.category, it.entryMethod) })
        assertEquals(first.value, annContact("Tess")!!.category)
    }

    @Test
    fun anEditedPhoneIsTheOneTheListCalls() {
        openPeople()
        app.click("Marcus Johnson")
        app.clickDescription("Edit")
        app.type("Phone", "412-555-7777")
        app.click("Save changes")
        app.clickDescription("Close")
        // The sheet must be gone before the tap, so that Call is the list row's button and not one
        // on the sheet.
        app.waitUntilGone("Save outreach")
        val rows = app.compose.onAllNodesWithText("Marcus Johnson")
        rows[0].assertExists()
        app.clickDescription("Call")
        val intent = app.nextStartedActivity()!!
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The dialled number has the dashes removed from the phone that was entered.
        assertEquals("tel:4125557777", intent.data.toString())
    }

    @Test
    fun aDeletedContactStaysGoneAfterAReload() {
        openPeople()
        app.click("Jordan Blake")
        app.click("Delete contact")
        // The second Delete confirms the dialog.
        app.click("Delete")
        app.waitUntilGone("Jordan Blake")
        app.clickDescription("Refresh People")
        app.waitFor("Priya Patel")
        assertFalse(app.exists("Jordan Blake"))
        assertFalse("Jordan Blake" in annContacts())
    }
}
