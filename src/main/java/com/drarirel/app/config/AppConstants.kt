package com.drarirel.app.config

import android.content.Context
import com.drarirel.app.BuildConfig
import com.drarirel.app.ThresholdApp

/**
 * App-wide configuration constants.
 */
object AppConstants {
    // API: a run may point the app at another server (such as the stand-in backend on this
    // machine) with the system property threshold.apiBaseUrl.
    val apiBaseUrl: String = System.getProperty("threshold.apiBaseUrl") ?: BuildConfig.API_BASE_URL
    val stagingAccessPassword: String = BuildConfig.STAGING_ACCESS_PASSWORD

    // Timeouts (milliseconds)
    const val REQUEST_TIMEOUT_MS = 30_000L
    const val RESOURCE_TIMEOUT_MS = 60_000L

    // Stream timeout — longer than normal requests
    const val STREAM_TIMEOUT_MS = 300_000L

    // Campaign refresh interval (15 min)
    const val CAMPAIGN_REFRESH_INTERVAL_MS = 15 * 60 * 1_000L

    // Maps
    const val PROXIMITY_ENTER_METERS = 15.0
    const val PROXIMITY_EXIT_METERS = 30.0

    // Auth
    const val KEY_SESSION_TOKEN = "vc-session-token"
    const val KEY_PENDING_TOKEN = "vc-2fa-pending-token"
    const val PREFS_NAME = "threshold_secure_prefs"
    /**
     * A separate, non-secure file from PREFS_NAME; the canvass mock flag lives here.
     */
    private const val GENERAL_PREFS_NAME = "threshold_prefs"

    // Canvassing
    const val CANVASS_MOCK_DATA_ENABLED = "vc-canvass-mock-data-enabled"

    /**
     * The default reads ThresholdApp.instance, so calling without a context requires
     * Application.onCreate to have run.
     */
    fun useMockCanvassData(context: Context = ThresholdApp.instance): Boolean {
        // Release builds always return false, whatever flag is stored.
        if (!BuildConfig.DEBUG) return false
        // A missing key reads as false, so mock data is opt-in.
        return context.getSharedPreferences(GENERAL_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(CANVASS_MOCK_DATA_ENABLED, false)
    }

    // Campaign context
    const val KEY_ACTIVE_CAMPAIGN_ID = "vc-active-campaign-id"

    // Mobile client identifier
    const val MOBILE_CLIENT_HEADER = "mobile"
}
