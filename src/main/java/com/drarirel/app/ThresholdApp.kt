/*
 * Process-wide setup that runs before any activity: it publishes the instance, then initializes
 * encrypted preferences, tokens, telemetry and the notification channel.
 */
package com.drarirel.app

import android.app.Application
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.util.EncryptedPrefs
import com.drarirel.app.util.MobileTelemetry
import com.drarirel.app.util.PushNotificationManager

class ThresholdApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first; reading the lateinit instance before this line throws.
        instance = this
        EncryptedPrefs.init(this)
        TokenManager.init(this)
        MobileTelemetry.initialize(this)
        PushNotificationManager.createNotificationChannel(this)
    }

    companion object {
        lateinit var instance: ThresholdApp
            private set
    }
}
