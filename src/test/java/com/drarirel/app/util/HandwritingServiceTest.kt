/*
 * Parsing an empty drawing must return the empty_drawing error without contacting the backend,
 * which the test stops beforehand.
 */
package com.drarirel.app.util

import com.drarirel.app.AppTestRunner
import com.drarirel.app.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class HandwritingServiceTest {
    @Test
    fun noDrawingMakesNoRequest() {
        val backend = TestBackend.fresh()
        // The port is kept so the finally block can restart the backend on the same port for the
        // tests that follow.
        val port = backend.port
        backend.stop()
        try {
            // With the stand-in down, any request would fail; there is none.
            assertEquals("empty_drawing", runBlocking { HandwritingService().parseDrawing(null, emptyList()) }.error)
        } finally {
            backend.start(port)
        }
    }
}
