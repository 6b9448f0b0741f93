/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which only
 * answers through the Play services app on a device; neither Robolectric nor these machines have it.
 * It offers the members the app calls and answers from Android's own android.location.LocationManager,
 * so a run sets the position the ordinary Robolectric way (shadowOf(locationManager).simulateLocation).
 */
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}
