package com.drarirel.app.ui.contacts

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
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
    private val application = ApplicationProvider.getApplicationContext<Application>()

    private fun openPeople() {
        app.launch().signIn()
        app.openTab("People")
        app.waitFor("Priya Patel")
    }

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
        app.clickDescription("Close")
        app.waitFor("Nina Brooks")
    }

    @Test
    fun aQuickAddRowWithNoNameIsNotSaved() {
        openPeople()
        openQuickAdd()
        app.type("Phone", "4125550000")
        app.waitFor("SAVE", substring = true).assertIsNotEnabled()
        assertEquals(3, annContacts().size)
    }

    @Test
    fun importingTwoOfThreePhoneBookContacts() {
        ContactsProviderStandIn.clear()
        ContactsProviderStandIn.add("Olive Grant", "412-555-0101", "12 Main St", "Pittsburgh", "15201")
        ContactsProviderStandIn.add("Paul Young", "412-555-0102")
        ContactsProviderStandIn.add("Quinn Avery")
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS)
        openPeople()
        openQuickAdd()
        app.click("Pick from Phone Book")
        app.click("Olive Grant")
        app.click("Quinn Avery")
        app.click("Import (2)")
        app.waitFor("Olive Grant")
        app.waitFor("Quinn Avery")
        assertFalse(app.exists("Paul Young"))
        assertEquals(setOf("Olive Grant", "Quinn Avery"), annContacts().toSet() - setOf("Priya Patel", "Jordan Blake", "Marcus Johnson"))
    }

    @Test
    fun anEditedPhoneIsTheOneTheListCalls() {
        openPeople()
        app.click("Marcus Johnson")
        app.clickDescription("Edit")
        app.type("Phone", "412-555-7777")
        app.click("Save changes")
        app.clickDescription("Close")
        app.waitUntilGone("Save outreach")
        val rows = app.compose.onAllNodesWithText("Marcus Johnson")
        rows[0].assertExists()
        app.clickDescription("Call")
        val intent = app.nextStartedActivity()!!
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:4125557777", intent.data.toString())
    }

    @Test
    fun aDeletedContactStaysGoneAfterAReload() {
        openPeople()
        app.click("Jordan Blake")
        app.click("Delete contact")
        app.click("Delete")
        app.waitUntilGone("Jordan Blake")
        app.clickDescription("Refresh People")
        app.waitFor("Priya Patel")
        assertFalse(app.exists("Jordan Blake"))
        assertFalse("Jordan Blake" in annContacts())
    }
}
