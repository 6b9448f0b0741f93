/*
 * Drives the Scan tab end to end: each test signs in, picks a scan mode chip, hands the app a
 * rendered JPEG of text lines, then waits for the parsed rows on screen and checks what the
 * backend stored. The photo reaches the app through the result of the activity the app started,
 * either the camera or the picker, and Robolectric's shadow of the activity answers it. So each
 * helper must read the started intent after the click that launched it, and must put the photo in
 * place before it delivers the result.
 */
package com.drarirel.app.ui.scan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The Scan tab against the stand-in, which reads the test's printed sheets with tesseract. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    @get:Rule
    val app = AppDriver()

    /** A photo of a printed sheet: these lines in black on white, as JPEG. */
    private fun sheet(vararg lines: String): ByteArray {
        // The height grows by 110 px per line: two lines give 380 px, and no lines give a blank
        // 160 px image. Baselines sit at 140 + 110·i, which leaves 130 px below the last line.
        val bitmap = Bitmap.createBitmap(1600, 160 + 110 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 60f, 140f + 110 * i, paint) }
        return java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /**
     * onActivity runs its block on the main thread before returning, so the captured activity is
     * already set when it is read. The `!!` throws if the scenario was never launched.
     */
    private fun activity(): Activity {
        var activity: Activity? = null
        app.scenario!!.onActivity { activity = it }
        return activity!!
    }

    /** Answers the camera the app opened with this photo, written where the app asked. */
    private fun takePhoto(photo: ByteArray) {
        app.click("Take photo")
        // Lets the click's launch finish, so the started intent has been recorded before it is
        // read.
        app.compose.waitForIdle()
        val started = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The camera result is an empty Intent, so the app can only find the photo at the output
        // Uri it put in the request. The test writes the bytes there, as a camera app would.
        val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity().contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }

    /** Answers the picker the app opened with this photo. */
    private fun choosePhoto(photo: ByteArray) {
        app.click("Choose photo")
        app.compose.waitForIdle()
        val started = shadowOf(activity()).nextStartedActivityForResult
        // The picker answers with a file Uri in the result's data. Every call writes to the same
        // cache file, so each choice replaces the last.
        val file = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "picked.jpg").apply { writeBytes(photo) }
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The order matters: the tab exists only after sign-in, and the mode chip exists only once the
     * tab is open.
     */
    private fun openScan(mode: String) {
        app.launch().signIn()
        app.openTab("Scan")
        app.clickChip(mode)
    }

    @Test
    fun aContactSheetPhotoScansIntoRowsThatSaveAsAVolunteersContacts() {
        openScan("Contact sheet")
        // The first line carries a dashed phone and two trailing survey answers; the second has
        // only a name and a phone.
        takePhoto(sheet("Nina Alvarez 412-555-0188 Housing Yes", "Omar Haddad 412-555-0199"))
        app.waitFor("Nina")
        // The phone is shown as digits only, with the dashes dropped.
        app.waitFor("4125550188")
        app.waitFor("Haddad")
        // The chosen chip decides whose contacts the saved rows become, which is why the query
        // below reads that user's contacts in that campaign.
        app.clickChip("Ben Volunteer")
        app.click("Save")
        app.waitFor("Added 2 contacts for Ben Volunteer.")
        val added = app.backend.locked {
            // Filtering on the scan entry method leaves out contacts the backend already held.
            app.backend.people.contactsOf("u-ben", "c-rivera").filter { it.entryMethod == "scan" }.map { "${it.firstName} ${it.lastName} ${it.phone}" }
        }
        assertEquals(listOf("Nina Alvarez 4125550188", "Omar Haddad 4125550199"), added)
        // The survey answers on Nina's line are hers, not part of her name.
        assertEquals(mapOf("q-issue" to "Housing", "q-plan" to "Yes"), app.backend.locked { app.backend.people.contacts.first { it.firstName == "Nina" }.surveyResponses })
    }

    @Test
    fun aPetitionSavesOnlyTheTickedSignaturesAndTheMatchMarksTheVoter() {
        openScan("Petition")
        // Comes in through the picker this time. The middle row's address is made up, yet the test
        // still saves it.
        choosePhoto(sheet("Linda Novak 3512 Butler St 15201", "Zed Quorum 99 Nowhere Ave 15201", "Tom Lee 3500 Butler St 15201"))
        app.waitFor("Quorum")
        // Clicking the third row's include control unticks it, so only the first two rows are
        // saved.
        app.clickDescription("Include Tom Lee")
        app.click("Save")
        app.waitFor("Saved 2 signatures and matched them to the voter file.")
        val petition = app.backend.locked { app.backend.scan.petitions.single() }
        // Each signature value is a JsonElement, and toString on a JSON string keeps its quotes,
        // hence the trim.
        assertEquals(listOf("Linda", "Zed"), petition.signatures.map { it.getValue("firstName").toString().trim('"') })
        // Exactly one saved signature ends up matched to a voter, under key 1.
        assertEquals(mapOf(1 to "v007"), app.backend.locked { petition.matches.toMap() })
        // The logged request body is the scrubbed one: the photo itself is not in the log.
        val logged = ShadowLog.getLogsForTag("ApiClient").map { it.msg }.filter { "petition_request_body" in it }
        // Both halves are needed: without the isNotEmpty check, a missing log line would pass the
        // image check trivially.
        assertTrue(logged.isNotEmpty() && logged.none { "\"image\":" in it })
    }

    @Test
    fun aSignInSheetIsSavedWithItsEventTitle() {
        openScan("Sign-in sheet")
        // The first line is the event heading, not an attendee; of the two attendees, one has an
        // e-mail and the other a phone.
        choosePhoto(sheet("Event: Volunteer Kickoff 12/20/2026", "Rosa Diaz rosa@example.org", "Sam Okafor 412-555-0142"))
        app.waitFor("Okafor")
        app.waitFor("Volunteer Kickoff")
        app.click("Save")
        app.waitFor("Saved 2 attendees of Volunteer Kickoff.")
        val sheet = app.backend.locked { app.backend.scan.signInSheets.single() }
        // The heading is split into its title and its date.
        assertEquals("Volunteer Kickoff" to "12/20/2026", sheet.eventTitle to sheet.eventDate)
        assertEquals(2, sheet.entries.size)
    }

    @Test
    fun aPhotoWithNoTextShowsNoRowsAndSavesNothing() {
        openScan("Contact sheet")
        // With no lines, sheet() gives a blank white image.
        choosePhoto(sheet())
        app.waitFor("No rows could be read from this photo.", substring = true)
        // With no rows, no Save button is offered.
        assertTrue(!app.exists("Save"))
        assertTrue(app.backend.locked { app.backend.people.contacts.none { it.entryMethod == "scan" } })
    }
}
