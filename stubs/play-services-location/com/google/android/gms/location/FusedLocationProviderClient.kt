/*
 * Stand-in for Google Play services' fused location provider (play-services-location), which only
 * answers through the Play services app on a device; neither Robolectric nor these machines have it.
 * It offers the members the app calls and answers from Android's own android.location.LocationManager,
 * so a run sets the position the ordinary Robolectric way (shadowOf(locationManager).simulateLocation).
 */
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun requirePermission() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission")
        }
    }

    /** The enabled providers for [priority], the preferred one first; GPS needs the fine permission. */
    private fun providers(priority: Int): List<String> {
        val gps = if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) listOf(LocationManager.GPS_PROVIDER) else emptyList()
        val order = if (priority == Priority.PRIORITY_HIGH_ACCURACY) gps + LocationManager.NETWORK_PROVIDER
        else listOf(LocationManager.NETWORK_PROVIDER) + gps
        return order.filter { provider -> runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false) }
    }

    /** The newest location any provider knows, or null. */
    val lastLocation: Task<Location>
        get() {
            requirePermission()
            val newest = locationManager.getProviders(true)
                .mapNotNull { provider -> locationManager.getLastKnownLocation(provider) }
                .maxByOrNull { it.elapsedRealtimeNanos }
            return Tasks.forResult(newest)
        }

    /** A fresh fix from the best enabled provider; null when none is enabled or [token] cancels it first. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> {
        requirePermission()
        val provider = providers(priority).firstOrNull() ?: return Tasks.forResult(null)
        val source = TaskCompletionSource<Location>()
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel(); source.trySetResult(null) }
        LocationManagerCompat.getCurrentLocation(locationManager, provider, signal, ContextCompat.getMainExecutor(context)) { location ->
            source.trySetResult(location)
        }
        return source.task
    }

    /** Updates from every enabled provider for [request]'s priority until [removeLocationUpdates]. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        requirePermission()
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        // Each provider delivers on its own, so one callback can get separate results from GPS and
        // network, unlike the real client, which fuses them into one stream. intervalMillis is
        // ignored here.
        providers(request.priority).forEach { provider ->
            locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
