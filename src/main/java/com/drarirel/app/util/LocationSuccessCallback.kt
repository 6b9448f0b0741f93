/*
 * Resumes a waiting coroutine with a found location, or fails it with an exception when the
 * location is null, so callers receive only non-null locations.
 */
package com.drarirel.app.util

import android.location.Location

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class LocationSuccessCallback(private val cont: CancellableContinuation<Location>) : Function1<Location?, Unit> {
    override fun invoke(location: Location?) {
        if (location != null) cont.resume(location) else cont.resumeWithException(Exception("Unable to determine location"))
    }
}
