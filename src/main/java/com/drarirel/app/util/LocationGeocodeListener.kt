/*
 * Resumes a waiting coroutine with the geocoder's address results, so a geocoding error reaches
 * the caller as an empty list rather than an exception.
 */
package com.drarirel.app.util

import android.location.Address
import android.location.Geocoder

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class LocationGeocodeListener(private val cont: CancellableContinuation<List<Address>>) : Geocoder.GeocodeListener {
    override fun onGeocode(results: MutableList<Address>) = cont.resume(results)
    override fun onError(errorMessage: String?) { cont.resume(emptyList()) }
}
