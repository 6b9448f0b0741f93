package com.drarirel.app.util

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.drarirel.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles incoming FCM messages and token refreshes.
 */
class ThresholdMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ThresholdFCM"
    }

    /**
     * SupervisorJob keeps one failed token upload from cancelling later launches; IO suits the
     * network work behind handleNewToken.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Called when the FCM token is refreshed.
     * Hands the new token to PushNotificationManager.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        MobileLog.i(TAG, "push_token_refreshed", mapOf("platform" to "android"))
        // Fire-and-forget inside a supervised coroutine scope.
        scope.launch {
            PushNotificationManager.handleNewToken(token)
        }
    }

    /**
     * Called when a message arrives. Data payloads are logged by type, and
     * messages with a notification payload are shown as a local notification.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Log a coarse event without copying the FCM payload into shared logs.
        val dataPayload = message.data
        // Only presence flags are logged, never keys or values from the payload.
        MobileLog.i(
            TAG,
            "push_message_received",
            mapOf(
                "platform" to "android",
                "has_data" to dataPayload.isNotEmpty(),
                "has_notification" to (message.notification != null)
            )
        )

        // Handle data messages.
        if (dataPayload.isNotEmpty()) {
            handleDataMessage(dataPayload)
        }

        // Show a notification for messages with a notification payload.
        val notification = message.notification
        if (notification != null) {
            // FCM may omit title or body, so both fall back to fixed text rather than passing null
            // to the builder.
            val title = notification.title ?: "Threshold"
            val body = notification.body ?: ""
            showForegroundNotification(title, body)
        }
    }

    private fun showForegroundNotification(title: String, body: String) {
        // Skip when notification permission is missing.
        if (!PushNotificationManager.hasNotificationPermission(this)) {
            return
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // copy on each tap.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE keeps its intent from being altered by the receiver.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, PushNotificationManager.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // The ID comes from the current time truncated to Int, so each message normally gets its
        // own notification rather than replacing the previous one.
        NotificationManagerCompat.from(this)
            .notify(System.currentTimeMillis().toInt(), builder.build())
    }

    private fun handleDataMessage(data: Map<String, String>) {
        val type = data["type"]
        when (type) {
            "campaign_update" -> {
                MobileLog.i(TAG, "push_data_message", mapOf("platform" to "android", "message_type" to "campaign_update"))
            }
            "canvass_assignment" -> {
                MobileLog.i(TAG, "push_data_message", mapOf("platform" to "android", "message_type" to "canvass_assignment"))
            }
            else -> {
                // A missing "type" key is logged as "unknown" so the event still carries a
                // message_type.
                MobileLog.w(TAG, "push_unknown_data_message", mapOf("platform" to "android", "message_type" to (type ?: "unknown")))
            }
        }
    }
}
