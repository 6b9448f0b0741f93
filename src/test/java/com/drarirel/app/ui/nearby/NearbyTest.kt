/*
 * Checks the Nearby voter search under People: ZIP and device-location searches, paging, the map,
 * the phone check, and outreach logged on a voter. Most state is read from NearbyViewModel through
 * the activity. The expected result order is recomputed from the backend's seeded voters by
 * distance from the centre of a ZIP. One test reaches the view model's private location manager by
 * reflection to give Robolectric's shadow geocoder an address. Polling is tested by advancing the
 * main looper's clock after changing an outreach record on the backend.
 */
package com.drarirel.app.ui.nearby

import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.lifecycle.ViewModelProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import com.drarirel.app.viewmodels.NearbyViewModel
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.strMap
import java.util.Locale
import kotlin.math.hypot

/** Nearby voters: searching, paging, the map, and outreach to voters. */
@RunWith(AppTestRunner::class)
class NearbyTest {
    @get:Rule
    val app = AppDriver()

    private fun nearbyVM(): NearbyViewModel {
        lateinit var vm: NearbyViewModel
        // onActivity sets vm before returning, and each call returns the activity's current view
        // model.
        app.scenario!!.onActivity { vm = ViewModelProvider(it)[NearbyViewModel::class.java] }
        return vm
    }

    /**
     * Only starts the search. Callers wait on the view model for the results.
     */
    private fun searchZip(zip: String) {
        app.launch().signIn()
        app.openTab("People")
        app.click("Nearby")
        app.type("Address or ZIP", zip)
        app.click("Search")
    }

    /** Waits for the search's rows and brings this voter's row into view. */
    private fun scrollToVoter(fullName: String): com.drarirel.app.models.SafeVoterRecord {
        // The row may be off screen, so the list is scrolled to the voter's id, which is its item
        // key.
        app.compose.waitUntil(10_000) { nearbyVM().voters.any { it.fullName == fullName } }
        val voter = nearbyVM().voters.first { it.fullName == fullName }
        app.compose.onNode(hasScrollToKeyAction()).performScrollToKey(voter.id)
        return voter
    }

    /** The seeded voters nearest first from the centre of a ZIP, as a volunteer there would walk them. */
    private fun expectedOrder(zip: String): List<String> = app.backend.locked {
        val voters = app.backend.people.voters
        val inZip = voters.filter { it.zip == zip }
        val lat = inZip.map { it.lat }.average()
        val lng = inZip.map { it.lng }.average()
        voters.sortedBy { hypot(it.lat - lat, it.lng - lng) }.map { it.id }
    }

    @Test
    fun aZipSearchListsItsVotersNearestFirstAndLoadMoreAddsTheNextPage() {
        searchZip("15201")
        val expected = expectedOrder("15201")
        // The first page holds 50 voters.
        app.compose.waitUntil(10_000) { nearbyVM().voters.size == 50 }
        // nearbyId is compared with the seeded voter ids, in order.
        assertEquals(expected.take(50), nearbyVM().voters.map { it.nearbyId })
        // Scrolling to the last row brings Load more into view.
        app.compose.onNode(hasScrollToKeyAction()).performScrollToKey(nearbyVM().voters.last().id)
        app.click("Load more")
        // The second page brings in every remaining seeded voter.
        app.compose.waitUntil(10_000) { nearbyVM().voters.size == expected.size }
        assertEquals(expected, nearbyVM().voters.map { it.nearbyId })
    }

    @Test
    fun aSearchNearThePositionTheDeviceReports() {
        // Sets the device's position before launch.
        app.standAt(40.4615, -79.9490)
        app.launch().signIn()
        app.openTab("People")
        app.click("Nearby")
        // The device's geocoder says where that is.
        val locationManager = NearbyViewModel::class.java.getDeclaredField("locationManager").apply { isAccessible = true }.get(nearbyVM())
        val geocoder = locationManager.javaClass.getDeclaredMethod("getGeocoder").apply { isAccessible = true }.invoke(locationManager) as Geocoder
        // The shadow geocoder returns this address for the reverse lookup.
        shadowOf(geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            subThoroughfare = "4700"; thoroughfare = "Liberty Ave"; locality = "Pittsburgh"; adminArea = "PA"; postalCode = "15224"
        }))
        app.clickDescription("Near me")
        app.compose.waitUntil(10_000) { nearbyVM().voters.isNotEmpty() }
        // The search text is set to the postal code of the address the geocoder returned.
        assertEquals("15224", nearbyVM().searchText)
        // Compares only as many voters as have loaded, in the same nearest-first order.
        assertEquals(expectedOrder("15224").take(nearbyVM().voters.size), nearbyVM().voters.map { it.nearbyId })
        // The map's dot for the user is where the device is.
        assertEquals(40.4615 to -79.9490, nearbyVM().userLat to nearbyVM().userLng)
    }

    @Test
    fun outreachLoggedOnAVoterIsKeptRefreshedByPollingAndBringsThemIntoPeople() {
        searchZip("15201")
        val maria = scrollToVoter("Maria Smith")
        app.clickDescription("Log outreach for Maria Smith")
        app.clickChip("Call")
        app.clickChip("Supporter")
        app.click("Select...")
        app.click("Transit")
        app.click("Save outreach")
        app.waitUntil {
            app.backend.locked { app.backend.people.contacts.any { it.firstName == "Maria" && it.contactOutcome == "supporter" } }
        }
        // Outreach on voters is stored per campaign and keyed by the voter's id. getValue throws
        // if the save did not write it.
        val record = app.backend.locked { app.backend.people.outreach.getValue("c-rivera").getValue(maria.nearbyId!!) }
        assertEquals(mapOf("q-issue" to "Transit"), record.strMap("surveyResponses"))

        // A teammate changes the record; the 20 s poll brings it in.
        app.backend.locked {
            // Replaces the stored record with a new outcome and an update time a minute ahead.
            app.backend.people.outreach.getValue("c-rivera")[maria.nearbyId!!] =
                kotlinx.serialization.json.JsonObject(record + mapOf("contactOutcome" to JsonPrimitive("undecided"), "updatedAtEpochMs" to JsonPrimitive(System.currentTimeMillis() + 60_000)))
        }
        // Moves the main looper 21 seconds forward, one past the 20-second poll, so the poll runs.
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS)
        app.compose.waitUntil(10_000) { nearbyVM().outreach(maria)?.contactOutcome == "undecided" }

        app.openTab("People")
        // Switches from the Nearby view to the People list, where the voter now shows as a
        // contact.
        app.click("People")
        app.waitFor("Maria Smith")
    }

    @Test
    fun aVoterWithNoPhoneCantBeCalled() {
        searchZip("15201")
        scrollToVoter("Linda Novak")
        app.clickDescription("Call Linda Novak")
        app.waitFor("No phone number on file for this voter.")
        // The check stops the call, so no dialer activity is started.
        assertEquals(null, app.nextStartedActivity())
    }

    @Test
    fun tappingAPinOnTheMapSelectsThatVoter() {
        searchZip("15201")
        app.compose.waitUntil(10_000) { nearbyVM().voters.isNotEmpty() }
        app.clickChip("Map")
        app.clickDescription("Pin Maria Smith")
        app.waitFor("Open")
        assertEquals("Maria", nearbyVM().selectedVoter?.firstName)
    }

    @Test
    fun aVoterAddedToContactsStaysLinkedAfterARelaunchAndIsNotAddedTwice() {
        searchZip("15201")
        scrollToVoter("Maria Smith")
        app.click("Maria Smith")
        app.click("Add to contacts")
        // A lambda, so each call reads the backend again.
        val marias = { app.backend.locked { app.backend.people.contactsOf("u-ann", "c-rivera").filter { it.firstName == "Maria" && it.lastName == "Smith" } } }
        app.waitUntil { marias().size == 1 }
        // The sheet closing confirms that the link was stored.
        app.waitUntilGone("Add to contacts") // the sheet closes once the voter is linked

        app.relaunch()
        app.openTab("People")
        app.waitFor("Maria Smith")
        app.click("Nearby")
        app.type("Address or ZIP", "15201")
        app.click("Search")
        val maria = scrollToVoter("Maria Smith")
        // After the relaunch, the voter's prepared row must be linked to the single contact
        // created before.
        app.compose.waitUntil(10_000) { nearbyVM().preparedVoters.firstOrNull { it.voter.id == maria.id }?.linkedContactId == marias().single().id }
        app.clickDescription("Log outreach for Maria Smith")
        app.clickChip("Call")
        app.clickChip("Supporter")
        app.click("Save outreach")
        // Outreach is recorded on the linked contact, so there is still exactly one such contact,
        // and it now holds the new outcome.
        app.waitUntil { marias().single().contactOutcome == "supporter" }
    }
}
