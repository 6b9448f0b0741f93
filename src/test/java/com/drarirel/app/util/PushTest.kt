/*
 * Checks push handling in a Robolectric app. The tests cover the notification permission request
 * after sign-in and registering a Firebase token with the backend, then unregistering it. They
 * also cover showing a notification message and opening the app from it, showing nothing without
 * permission, and logging a data message of an unknown type. Messages are fed straight into
 * ThresholdMessagingService, and PushNotificationManager's process-wide flags are read after each
 * step.
 */
package com.drarirel.app.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.drarirel.app.AppDriver
import com.drarirel.app.AppTestRunner
import com.drarirel.app.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Push: the permission prompt after sign-in, the token Firebase hands over, and what arrives (Robolectric plays Firebase's part). */
@RunWith(AppTestRunner::class)
class PushTest {
    @get:Rule
    val app = AppDriver()
    private val application = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Searches every tag's log for a message containing the event name.
     */
    private fun logged(event: String) = ShadowLog.getLogs().any { it.msg.contains(event) }

    /**
     * Lists the notifications posted through the shadow NotificationManager.
     */
    private fun notifications() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * setupService creates the service and runs its onCreate; the message is built from a Bundle
     * holding only string extras.
     */
    private fun push(vararg pairs: Pair<String, String>) =
        Robolectric.setupService(ThresholdMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun grantingThePermissionAfterSignInTriesTheRegistrationWhichCantFetchATokenHere() {
        app.launch().signIn()
        var activity: Activity? = null
        app.scenario!!.onActivity { activity = it }
        // The app requested this permission itself after sign-in; the test reads that request
        // back.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.scenario!!.onActivity {
            // Robolectric shows no dialog, so the grant is set in the shadow first and the result
            // callback is then called by hand.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The token fetch fails under Robolectric and gets logged, so the permission is granted
        // but no token is registered.
        app.waitUntil { logged("push_token_registration_failed") }
        assertTrue(PushNotificationManager.permissionGranted.value)
        assertFalse(PushNotificationManager.isRegistered.value)
        assertTrue(app.backend.locked { app.backend.push.tokens.isEmpty() })
    }

    @Test
    fun aNewTokenFromFirebaseIsRegisteredWithTheBackend() {
        app.launch().signIn()
        // Calls onNewToken directly, as Firebase would when it issues a token.
        Robolectric.setupService(ThresholdMessagingService::class.java).onNewToken("device-token-1")
        app.waitUntil { app.backend.locked { app.backend.push.tokens["u-ann"].orEmpty().contains("device-token-1") } }
        app.waitUntil { PushNotificationManager.isRegistered.value }
        // Unsubscribing takes it off again (and leaves the process-wide state as it was).
        kotlinx.coroutines.runBlocking { PushNotificationManager.unregisterToken("device-token-1") }
        assertTrue(app.backend.locked { app.backend.push.tokens["u-ann"].orEmpty().isEmpty() })
        assertFalse(PushNotificationManager.isRegistered.value)
    }

    @Test
    fun aNotificationPushShowsItsTitleAndBodyAndItsTapOpensTheApp() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.launch()
        // With gcm.n.e set to 1, RemoteMessage treats the bundle as a notification message, taking
        // its title and body from the gcm.n.* keys.
        push("gcm.n.e" to "1", "gcm.n.title" to "Canvass tonight", "gcm.n.body" to "Meet at Arsenal Park at 6")
        val shown = notifications().single()
        assertEquals("Canvass tonight" to "Meet at Arsenal Park at 6",
            shown.extras.getString("android.title") to shown.extras.getString("android.text"))
        shown.contentIntent.send()
        // Sending the content PendingIntent starts an activity, and the shadow records it as the
        // next started one.
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity()!!.component!!.className)
    }

    @Test
    fun withThePermissionDeniedNoNotificationShows() {
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.launch()
        push("gcm.n.e" to "1", "gcm.n.title" to "Canvass tonight", "gcm.n.body" to "Meet at 6")
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun aDataPushOfAnUnknownTypeIsLoggedAsUnknown() {
        app.launch()
        // Without gcm.n.e the push is a data message, and its unknown type must show up in the
        // service's log.
        push("type" to "poll_results")
        assertTrue(ShadowLog.getLogsForTag("ThresholdFCM").any { it.msg.contains("push_unknown_data_message") && it.msg.contains("poll_results") })
    }
}
