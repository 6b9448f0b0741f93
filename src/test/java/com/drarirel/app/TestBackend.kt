package com.drarirel.app

import stubs.backend.StubBackend

/**
 * The stand-in backend for the tests: one server per test run (the app reads its address once),
 * put back to its seeded state for each test.
 */
object TestBackend {
    val server: StubBackend by lazy {
        // Port 0 picks any free port. The URL is set as a property before the app reads it.
        StubBackend().start(0).also { System.setProperty("threshold.apiBaseUrl", it.baseUrl) }
    }

    fun fresh(): StubBackend = server.also { it.reset() }
}
