/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which only
 * answers through the Play services app on a device; neither Robolectric nor these machines have it.
 * It offers the members the app calls and answers from Android's own android.location.LocationManager,
 * so a run sets the position the ordinary Robolectric way (shadowOf(locationManager).simulateLocation).
 */
package com.google.android.gms.location

/** Accuracy levels of a location request: high accuracy prefers GPS, balanced the network provider. */
object Priority {
    /**
     * The real class also defines PRIORITY_LOW_POWER and PRIORITY_PASSIVE, which are absent here.
     */
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
