package com.drarirel.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.drarirel.app.services.repositories.CanvassRepository
import org.junit.rules.TestRule
import org.robolectric.shadows.ShadowLooper
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.backend.StubBackend

/**
 * Drives the app as a user would, from MainActivity, against the stand-in backend. As a rule it
 * also holds the Compose test rule and closes the activity the test opened.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppDriver : TestRule {
    // The screens' coroutines resume on the main thread, as on a device.
    val compose = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)

    /**
     * The Compose rule wraps this statement, so clearing state and closing the activity both
     * happen inside it.
     */
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            // The app's DataStore stays open for the whole process, across tests: each test starts
            // without the canvass state the one before it left.
            CanvassRepository.clearAllLocalState()
            try {
                base.evaluate()
            } finally {
                // Runs even when the test fails, so the next test never finds this activity still
                // open.
                scenario?.close()
            }
        }
    }, description)

    /**
     * JUnit builds a new driver for each test, so each test starts from the seeded data.
     */
    val backend: StubBackend = TestBackend.fresh()
    /**
     * Null until [launch] is called.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    fun launch(): AppDriver {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    /**
     * Closes the current activity first, so only one MainActivity runs. Stored app state survives
     * the relaunch.
     */
    fun relaunch(): AppDriver {
        scenario?.close()
        return launch()
    }

    /**
     * Returns the first match once at least one node shows the text. On timeout, waitUntil throws
     * ComposeTimeoutException.
     */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring).onFirst()
    }

    /** Waits on state outside the screen (the backend's), letting the app's main thread run meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Matches the exact text only.
     */
    fun waitUntilGone(text: String, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    /** A bottom-bar tab (its label also names other things on screen). */
    fun openTab(name: String) {
        waitFor(name)
        // Matching the Tab role picks the bar item. onNode fails if more than one tab carries the
        // label.
        compose.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }

    fun clickDescription(description: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description, substring = substring).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodesWithContentDescription(description, substring = substring)[0]
        // A node outside any scrolling container cannot be scrolled to; the failure is ignored and
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** A choice chip (selectable), where the same words also label a button. */
    fun clickChip(text: String) {
        // Only chips carry the Selected property.
        val matcher = hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(matcher)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** A plain option with these words, where a choice chip also carries them. */
    fun clickOption(text: String) {
        // Excludes anything that carries Selected, so a chip with the same words is never clicked.
        val matcher = hasText(text) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].performClick()
    }

    /** Puts the device at this position, with the location permission granted, as a GPS fix would. */
    fun standAt(lat: Double, lng: Double) {
        val application = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // Without the granted permission, the app would not receive the simulated fix.
        org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val system = application.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        org.robolectric.Shadows.shadowOf(system).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            // A current timestamp and elapsed-realtime value keep the fix from looking stale.
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Runs [block] with the stand-in backend stopped, then starts it again on the same port. */
    fun <T> whileBackendIsDown(block: () -> T): T {
        // Kept so the restart reuses the address the app has already read.
        val port = backend.port
        backend.stop()
        try {
            return block()
        } finally {
            // The backend restarts even if [block] throws, so later steps and tests can still
            // reach it.
            backend.start(port)
        }
    }

    /** The next activity the app started, past the permission prompts (the notification one follows sign-in). */
    fun nextStartedActivity(): android.content.Intent? = generateSequence {
        // Each read removes one intent from the queue. Null ends the sequence, so the function
        // returns null when none is left.
        org.robolectric.Shadows.shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
    }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun type(label: String, value: String) {
        // Replaces any text already in the field rather than appending to it.
        waitFor(label).performTextReplacement(value)
    }

    fun click(text: String, substring: Boolean = false) {
        val node = waitFor(text, substring)
        // Items below the fold of a scrolling screen are scrolled to first, as a user would.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Signs in with the code the stand-in issued, as the user reads it from their e-mail. */
    fun signIn(email: String = ANN, password: String = ANN_PASSWORD): AppDriver {
        waitFor("Welcome back")
        type("Email", email)
        type("Password", password)
        click("Sign in")
        waitFor("Verification code")
        // getValue throws if no code was issued for that address.
        enterCode("Verification code", backend.issuedCodes.getValue(email))
        click("Verify")
        waitFor("People")
        return this
    }

    fun enterCode(label: String, code: String) {
        // Appends to the field, unlike [type]. Fails unless exactly one node shows the label.
        compose.onNodeWithText(label).performTextInput(code)
    }

    companion object {
        const val ANN = "ann.organizer@example.org"
        const val ANN_PASSWORD = "canvass-2027"
        const val BEN = "ben.volunteer@example.org"
        const val BEN_PASSWORD = "doorsteps-2027"

        /**
         * Reads the seeded password under the server's lock. Throws if no user has that address.
         */
        fun passwordOf(email: String) = TestBackend.server.locked { TestBackend.server.users.first { it.email == email }.password }
    }
}

/**
 * Assumes at least one match exists, so callers wait for one first.
 */
private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = this[0]
