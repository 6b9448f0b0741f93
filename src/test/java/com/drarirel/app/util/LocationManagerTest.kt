/*
 * Checks the app's LocationManager against Robolectric's shadow of the system location service.
 * With fine permission granted, its state flow carries the simulated fix, then a later one, and
 * reports FINE precision. Without permission it leaves lastLocation null and sets a readable
 * error. Each step idles the main looper, so that queued location callbacks run before the state
 * is read.
 */
package com.drarirel.app.util

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.location.LocationManager as SystemLocationManager

/** The position the canvass and Nearby jobs work from, as the device reports it. */
@RunWith(AppTestRunner::class)
class LocationManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val system = app.getSystemService(Context.LOCATION_SERVICE) as SystemLocationManager

    /**
     * Each fix is stamped with the current wall clock and elapsed-realtime clock, with an accuracy
     * of 5.
     */
    private fun fix(lat: Double, lng: Double) = Location(SystemLocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun reportsThePositionTheDeviceGivesAndLaterUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(system).simulateLocation(fix(40.4668, -79.9605))
        val manager = LocationManager()
        manager.startUpdates(10_000L)
        ShadowLooper.idleMainLooper()
        assertEquals(40.4668, manager.state.value.lastLocation!!.latitude, 1e-9)
        assertEquals(LocationManager.PermissionPrecision.FINE, manager.state.value.diagnostics.permissionPrecision)

        // Advances the main looper's clock 15 seconds before the second fix.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(system).simulateLocation(fix(40.4652, -79.9590))
        ShadowLooper.idleMainLooper()
        // Checks longitude, which differs between the two fixes, to prove the later update
        // replaced the first.
        assertEquals(-79.9590, manager.state.value.lastLocation!!.longitude, 1e-9)
        manager.stopUpdates()
    }

    @Test
    fun withoutPermissionItSaysWhatIsMissing() {
        // Nothing is granted here, and Robolectric reports an ungranted permission as denied.
        val manager = LocationManager()
        manager.startUpdates()
        ShadowLooper.idleMainLooper()
        assertNull(manager.state.value.lastLocation)
        assertEquals(
            "Location permission is missing. Allow precise or approximate location to load canvass households.",
            manager.state.value.error,
        )
    }
}
