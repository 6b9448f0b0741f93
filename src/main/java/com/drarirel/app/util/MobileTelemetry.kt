/*
 * Sends app context, hashed identity, a per-launch session id and handled failures to Firebase
 * Crashlytics. initialize turns collection on, sets fixed app and device keys and starts a random
 * session, and that id is attached to recorded errors until logout clears it. Error events are
 * rendered through MobileLog.renderEvent, so they get the same redaction, are cut to 512
 * characters, logged as breadcrumbs and reported as non-fatal exceptions.
 */
package com.drarirel.app.util

import android.content.Context
import android.os.Build

import com.drarirel.app.BuildConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.UUID

object MobileTelemetry {
  private const val MAX_LOG_LENGTH = 512

  private val crashlytics: FirebaseCrashlytics by lazy {
    FirebaseCrashlytics.getInstance()
  }

  /**
   * Set by startSession, cleared on logout and read into each recorded error's fields.
   */
  private var sessionId: String? = null

  /**
   * Always true, so every collectionEnabled guard in this object passes.
   */
  val isCrashlyticsCollectionEnabled: Boolean
    get() = true

  private val collectionEnabled: Boolean
    get() = isCrashlyticsCollectionEnabled

  /**
   * Enables collection before setting keys, then starts a fresh random session; calling it again
   * replaces the session id.
   */
  fun initialize(context: Context) {
    crashlytics.setCrashlyticsCollectionEnabled(collectionEnabled)
    setAppContext(
      appVersion = BuildConfig.VERSION_NAME,
      buildNumber = BuildConfig.VERSION_CODE.toString(),
      platform = "android",
      osVersion = Build.VERSION.RELEASE,
      deviceModel = Build.MODEL,
    )
    startSession(UUID.randomUUID().toString())
  }

  fun setAppContext(
    appVersion: String,
    buildNumber: String,
    platform: String,
    osVersion: String,
    deviceModel: String,
  ) {
    if (!collectionEnabled) return
    crashlytics.setCustomKey("app_version", appVersion)
    crashlytics.setCustomKey("build_number", buildNumber)
    crashlytics.setCustomKey("platform", platform)
    crashlytics.setCustomKey("os_version", osVersion)
    crashlytics.setCustomKey("device_model", deviceModel)
  }

  /**
   * Null or blank ids hash to null and are stored as empty strings.
   */
  fun identifyUser(userId: String?, campaignId: String?) {
    if (!collectionEnabled) return
    val hashedUserId = MobileLog.hash(userId).orEmpty()
    val hashedCampaignId = MobileLog.hash(campaignId).orEmpty()
    crashlytics.setUserId(hashedUserId)
    crashlytics.setCustomKey("user_id_hash", hashedUserId)
    crashlytics.setCustomKey("campaign_id_hash", hashedCampaignId)
  }

  fun startSession(sessionId: String) {
    if (!collectionEnabled) return
    this.sessionId = sessionId
    crashlytics.setCustomKey("session_id", sessionId)
  }

  fun clearIdentityOnLogout() {
    if (!collectionEnabled) return
    sessionId = null
    crashlytics.setUserId("")
    crashlytics.setCustomKey("user_id_hash", "")
    crashlytics.setCustomKey("campaign_id_hash", "")
    crashlytics.setCustomKey("session_id", "")
  }

  fun recordHandledError(
    errorCode: String?,
    domain: String,
    properties: Map<String, Any?> = emptyMap(),
    throwable: Throwable? = null,
  ) {
    if (!collectionEnabled) return
    // Properties go in last, so a caller key such as domain overrides the built-in value; a null
    // session_id is later dropped by renderEvent.
    val event = buildMap {
      put("domain", domain)
      put("error_code", errorCode)
      put("session_id", sessionId)
      putAll(properties)
    }
    // Truncation at 512 characters can cut the final pair mid-value.
    val summary = MobileLog.renderEvent("handled_error", event).take(MAX_LOG_LENGTH)
    crashlytics.log(summary)
    // Without a throwable, a synthetic exception carrying the summary is recorded so the event
    // still appears as a non-fatal report.
    crashlytics.recordException(throwable ?: MobileTelemetryException(summary))
  }

  fun recordNetworkFailure(
    route: String,
    method: String,
    statusCode: Int? = null,
    requestId: String? = null,
    durationMs: Long? = null,
    retryCount: Int? = null,
    failureCategory: String,
    errorCode: String? = null,
    throwable: Throwable? = null,
  ) {
    if (!collectionEnabled) return
    val summary =
      MobileLog.renderEvent(
        event = "network_failure",
        fields =
          MobileLog.networkSummary(
            route = route,
            method = method,
            status = statusCode,
            durationMs = durationMs,
            requestId = requestId,
            errorCode = errorCode,
            retryCount = retryCount,
          ) + mapOf("failure_category" to failureCategory, "session_id" to sessionId),
      ).take(MAX_LOG_LENGTH)
    crashlytics.log(summary)
    crashlytics.recordException(throwable ?: MobileTelemetryException(summary))
  }

  private class MobileTelemetryException(message: String) : IllegalStateException(message)
}
