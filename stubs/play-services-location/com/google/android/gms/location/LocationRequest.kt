/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which only
 * answers through the Play services app on a device; neither Robolectric nor these machines have it.
 * It offers the members the app calls and answers from Android's own android.location.LocationManager,
 * so a run sets the position the ordinary Robolectric way (shadowOf(locationManager).simulateLocation).
 */
package com.google.android.gms.location

/** How often, and how accurately, updates are wanted. */
class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}
