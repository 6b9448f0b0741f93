/*
 * Exercises how ApiClient reports failures against the shared test backend. A 401 becomes
 * Unauthorized when a session token was stored, and a ServerError with the server's text when none
 * was. Cancellation surfaces as CancellationException, and an exception thrown inside a
 * live-updates collector is what the stream ends with. TokenManager holds the session state that
 * these requests read and clear.
 */
package com.drarirel.app.services.api

import com.drarirel.app.TestBackend
import com.drarirel.app.models.MeResponse
import com.drarirel.app.models.SignInResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.drarirel.app.AppTestRunner

/**
 * A 401 ends a stored session; without one it carries the server's reason (a failed sign-in). A
 * caller cancelled mid-request, or a live-updates collector that throws, stops with its own exception.
 */
@RunWith(AppTestRunner::class)
class ApiClientUnauthorizedTest {
    @Before
    fun backend() {
        // Puts the backend back to its seeded state, so sessions and users changed by one test
        // don't carry into the next.
        TestBackend.fresh()
    }

    @Test
    fun aRejectedSessionIsClearedAndReportedAsUnauthorized() = runBlocking {
        // No session on the reset backend matches this token, so the me request is expected to be
        // refused.
        TokenManager.sessionToken = "expired-session"
        TokenManager.activeCampaignId = "c-rivera"
        try {
            ApiClient.request<MeResponse>(AuthEndpoints.me)
            fail("expected Unauthorized")
        } catch (e: ApiError) {
            assertEquals(ApiError.Unauthorized, e)
        }
        // The refusal clears both the token and the hasSession flag, but the active campaign id
        // survives.
        assertNull(TokenManager.sessionToken)
        assertEquals(false, TokenManager.hasSession.value)
        assertEquals("c-rivera", TokenManager.activeCampaignId)
    }

    @Test
    fun withoutASessionTheServersMessageComesThrough() = runBlocking {
        try {
            // No token is stored here, so a wrong password's 401 comes back as a ServerError
            // carrying the status and message, not as Unauthorized.
            ApiClient.request<SignInResponse>(AuthEndpoints.signIn("ann.organizer@example.org", "wrong"))
            fail("expected a ServerError")
        } catch (e: ApiError.ServerError) {
            assertEquals(401, e.statusCode)
            assertEquals("Invalid email or password", e.serverMessage)
        }
    }

    @Test
    fun aRequestCancelledInFlightEndsAsACancellation() = runBlocking {
        var thrown: Throwable? = null
        // UNDISPATCHED runs the block right away up to its first suspension, so the request is
        // already in flight when cancel is called.
        val call = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                ApiClient.request<MeResponse>(AuthEndpoints.me)
            } catch (e: Throwable) {
                thrown = e
            }
        }
        call.cancel()
        call.join()
        assertTrue(thrown.toString(), thrown is CancellationException)
    }

    @Test
    fun aLiveUpdatesCollectorThatThrowsStopsTheStreamWithItsOwnError() = runBlocking {
        val thrown = runCatching {
            // The collector throws on the first event it gets. The assertion that the message
            // starts with "handled Finished" proves the collector's own exception ended the
            // stream, rather than a stream error.
            SmartTurfSseClient(ApiClient).stream("no-such-session").collect { throw IllegalStateException("handled $it") }
        }.exceptionOrNull()
        assertTrue(thrown.toString(), thrown?.message.orEmpty().startsWith("handled Finished"))
    }
}
