/*
 * Sets up Android push notifications by creating the default notification channel, checking the
 * runtime notification permission and registering the Firebase Cloud Messaging device token with
 * the backend. Registration starts from registerFcmToken, from handleNewToken when the token
 * changes, or from onPermissionResult once permission is granted. Each of these paths ends in
 * registerTokenWithServer, which posts to the subscribe endpoint. Two state flows share the
 * outcome with observers: one is set by permission results, the other by subscribe and unsubscribe
 * calls. Caught failures are logged and sent to telemetry rather than rethrown.
 */
package com.drarirel.app.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiEndpoint
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.Serializable

object PushNotificationManager {

    private const val TAG = "PushNotificationMgr"
    const val CHANNEL_ID = "threshold_default"
    private const val CHANNEL_NAME = "Threshold Notifications"

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later permission
     * grants can still start registration on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts false on each process start and is changed only by successful subscribe (true) or
     * unsubscribe (false) requests.
     */
    private val _isRegistered = MutableStateFlow(false)
    val isRegistered: StateFlow<Boolean> = _isRegistered.asStateFlow()

    /**
     * Written only by onPermissionResult; hasNotificationPermission reads the system state without
     * updating this flow.
     */
    private val _permissionGranted = MutableStateFlow(false)
    val permissionGranted: StateFlow<Boolean> = _permissionGranted.asStateFlow()

    /**
     * Reusing the fixed CHANNEL_ID means repeated calls refer to the same channel instead of
     * adding another; if the system service lookup returns null, nothing happens.
     */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "General notifications from Threshold"
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions need no grant, so the check reports true there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    suspend fun registerFcmToken() {
        try {
            // await suspends until the Firebase task completes and throws if it fails, which lands
            // in the catch below; the token itself is kept out of the log fields.
            val token = FirebaseMessaging.getInstance().token.await()
            MobileLog.i(TAG, "push_token_retrieved", mapOf("platform" to "android"))
            registerTokenWithServer(token)
        } catch (error: Exception) {
            MobileLog.e(
                TAG,
                "push_token_registration_failed",
                mapOf(
                    "platform" to "android",
                    "error_code" to MobileLog.errorCode(error),
                ),
                error,
            )
            MobileTelemetry.recordHandledError(
                MobileLog.errorCode(error),
                "push",
                mapOf(
                    "platform" to "android",
                    "failure_category" to "token_registration_failed",
                ),
                error,
            )
        }
    }

    /**
     * The token is already supplied, so this skips the Firebase lookup and goes straight to the
     * server.
     */
    suspend fun handleNewToken(token: String) {
        MobileLog.i(TAG, "push_token_refreshed", mapOf("platform" to "android"))
        registerTokenWithServer(token)
    }

    fun onPermissionResult(granted: Boolean) {
        _permissionGranted.value = granted
        if (granted) {
            MobileLog.i(TAG, "push_permission_granted", mapOf("platform" to "android"))
            // Launching on the object's own scope lets this non-suspending callback return at
            // once.
            scope.launch {
                registerFcmToken()
            }
        } else {
            MobileLog.w(TAG, "push_permission_denied", mapOf("platform" to "android"))
            // A denial has no exception to derive an error code from, so the fixed code
            // permission_denied is used.
            MobileTelemetry.recordHandledError(
                "permission_denied",
                "push",
                mapOf(
                    "platform" to "android",
                    "failure_category" to "permission_denied",
                ),
            )
        }
    }

    private suspend fun registerTokenWithServer(token: String) {
        try {
            val body = RegisterDeviceBody(deviceToken = token, platform = "android")
            ApiClient.requestVoid(ApiEndpoint("/api/push/subscribe", HttpMethod.Post, body))
            // Reached only when requestVoid returns normally; a thrown error skips this line and
            // leaves the flag unchanged.
            _isRegistered.value = true
            MobileLog.i(TAG, "push_registration_succeeded", mapOf("platform" to "android"))
        } catch (error: Exception) {
            MobileLog.e(
                TAG,
                "push_registration_failed",
                mapOf(
                    "platform" to "android",
                    "error_code" to MobileLog.errorCode(error),
                ),
                error,
            )
            MobileTelemetry.recordHandledError(
                MobileLog.errorCode(error),
                "push",
                mapOf(
                    "platform" to "android",
                    "failure_category" to "registration_failed",
                ),
                error,
            )
        }
    }

    /**
     * Mirrors registration against the unsubscribe endpoint; on failure isRegistered keeps its
     * prior value.
     */
    suspend fun unregisterToken(token: String) {
        try {
            val body = UnregisterDeviceBody(deviceToken = token, platform = "android")
            ApiClient.requestVoid(ApiEndpoint("/api/push/unsubscribe", HttpMethod.Post, body))
            _isRegistered.value = false
            MobileLog.i(TAG, "push_unregistration_succeeded", mapOf("platform" to "android"))
        } catch (error: Exception) {
            MobileLog.e(
                TAG,
                "push_unregistration_failed",
                mapOf(
                    "platform" to "android",
                    "error_code" to MobileLog.errorCode(error),
                ),
                error,
            )
            MobileTelemetry.recordHandledError(
                MobileLog.errorCode(error),
                "push",
                mapOf(
                    "platform" to "android",
                    "failure_category" to "unregistration_failed",
                ),
                error,
            )
        }
    }

    /**
     * kotlinx.serialization encodes this with deviceToken and platform as keys; the callers here
     * always pass "android" as the platform.
     */
    @Serializable
    private data class RegisterDeviceBody(
        val deviceToken: String,
        val platform: String,
    )

    @Serializable
    private data class UnregisterDeviceBody(
        val deviceToken: String,
        val platform: String,
    )
}
