/*
 * Adapts a Kotlin function to Play services' OnSuccessListener, passing the possibly null location
 * straight through.
 */
package com.drarirel.app.util

import android.location.Location

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(private val function: (Location?) -> Unit) : OnSuccessListener<Location?> {
    override fun onSuccess(location: Location?) {
      function(location)
    }
}
