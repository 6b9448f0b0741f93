/*
 * Forwards a Play services task failure to a waiting coroutine, resuming its continuation with the
 * exception so the caller throws it.
 */
package com.drarirel.app.util

import android.location.Location

import com.google.android.gms.tasks.OnFailureListener

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class LocationFailureListener(private val cont: CancellableContinuation<Location>) : OnFailureListener {
    override fun onFailure(e: Exception) = cont.resumeWithException(e)
}
