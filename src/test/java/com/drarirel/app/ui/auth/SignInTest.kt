/*
 * Drives the whole app through AppDriver across the sign-in flows: a two-factor sign-in, a
 * rejected code, a password reset, a saved session surviving relaunch, and a mid-session 401
 * signing the user out. Verification and reset codes are read from the backend's issuedCodes.
 * Backend state is read or changed only inside locked.
 */
package com.drarirel.app.ui.auth

import androidx.compose.ui.test.onAllNodesWithText
import com.drarirel.app.AppDriver
import com.drarirel.app.AppDriver.Companion.ANN
import com.drarirel.app.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Opening the app, signing in with a 2FA code, resetting a password, and staying signed in. */
@RunWith(AppTestRunner::class)
class SignInTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    @Test
    fun signingInWithTheEmailedCodeLandsInTheTabs() {
        app.launch().signIn()
        // Landing in the tabs is detected by every tab label appearing.
        listOf("Home", "People", "Scan", "Coach", "Messages").forEach { app.waitFor(it) }
    }

    @Test
    fun aWrongCodeShowsTheServersErrorAndStays() {
        app.launch()
        app.waitFor("Welcome back")
        app.type("Email", ANN)
        app.type("Password", AppDriver.ANN_PASSWORD)
        app.click("Sign in")
        app.waitFor("Verification code")
        val real = app.backend.issuedCodes.getValue(ANN)
        // This always sends a code different from the issued one: 111111 when the issued code is
        // 000000, otherwise 000000.
        app.enterCode("Verification code", if (real == "000000") "111111" else "000000")
        app.click("Verify")
        app.waitFor("Invalid verification code")
        app.waitFor("Check your e-mail")
        // No People tab means the app stayed on the verification step.
        assertTrue(compose.onAllNodesWithText("People").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun forgotPasswordThenSigningInWithTheNewOne() {
        app.launch()
        app.click("Forgot password?")
        app.type("Email", AppDriver.BEN)
        app.click("Send reset code")
        app.waitFor("Reset code")
        app.enterCode("Reset code", app.backend.issuedCodes.getValue(AppDriver.BEN))
        app.click("Continue")
        app.type("New password", "front-porch-42")
        app.click("Set new password")
        app.waitFor("Welcome back")
        // Checks the backend stored the new password before the next line signs in with it.
        assertEquals("front-porch-42", app.backend.locked { app.backend.users.first { it.email == AppDriver.BEN }.password })
        app.signIn(AppDriver.BEN, "front-porch-42")
    }

    @Test
    fun aSavedSessionSkipsSignInAtTheNextLaunch() {
        app.launch().signIn()
        app.relaunch()
        // After relaunch, seeing Messages and no "Welcome back" shows the saved session was
        // reused.
        app.waitFor("Messages")
        assertTrue(compose.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aRequestTheServerRefusesWith401SignsTheUserOut() {
        app.launch().signIn()
        app.openTab("People")
        // With every backend session dropped, the refresh that follows is refused with a 401.
        app.backend.locked { app.backend.sessions.clear() }
        app.clickDescription("Refresh People")
        app.waitFor("Welcome back")
        // Relaunching proves the session was cleared from storage too, not only from the screen.
        app.relaunch()
        app.waitFor("Welcome back")
    }
}
