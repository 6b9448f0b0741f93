/*
 * Formats structured events as one line of key=value pairs and writes them to Android's log. Each
 * event carries fixed app and device fields merged with the caller's fields. Values are redacted
 * by key name and by key=value or key:value fragments inside their text. Null and empty results
 * are dropped, and the remaining pairs are sorted after the leading event name. Debug and info
 * output happens only in debug builds, while warnings and errors are written in every build.
 */
package com.drarirel.app.util

import android.os.Build
import android.util.Log

import com.drarirel.app.BuildConfig

import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Regex

object MobileLog {
  /**
   * Read from the build flag; it gates only d and i.
   */
  private val diagnosticLoggingEnabled = BuildConfig.DEBUG

  fun d(tag: String, event: String, fields: Map<String, Any?> = emptyMap()) {
    if (!diagnosticLoggingEnabled) return
    Log.d(tag, renderEvent(event, fields))
  }

  fun i(tag: String, event: String, fields: Map<String, Any?> = emptyMap()) {
    if (!diagnosticLoggingEnabled) return
    Log.i(tag, renderEvent(event, fields))
  }

  /**
   * Unlike d and i, this has no debug-build check, so warnings and errors are logged in all
   * builds; the throwable overload adds its stack trace.
   */
  fun w(tag: String, event: String, fields: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
    val message = renderEvent(event, fields)
    if (throwable == null) {
      Log.w(tag, message)
    } else {
      Log.w(tag, message, throwable)
    }
  }

  fun e(tag: String, event: String, fields: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
    val message = renderEvent(event, fields)
    if (throwable == null) {
      Log.e(tag, message)
    } else {
      Log.e(tag, message, throwable)
    }
  }

  /**
   * Returns null for null or blank input; otherwise it returns the first 6 bytes of the SHA-256
   * digest as 12 lowercase hex characters, which gives a short, stable tag instead of the value
   * itself.
   */
  fun hash(value: String?): String? {
    if (value.isNullOrBlank()) return null
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    return bytes.take(6).joinToString(separator = "") { byte -> "%02x".format(byte) }
  }

  fun errorCode(throwable: Throwable?): String? = throwable?.javaClass?.simpleName

  fun networkSummary(
    route: String,
    method: String,
    status: Int? = null,
    durationMs: Long? = null,
    requestId: String? = null,
    errorCode: String? = null,
    retryCount: Int? = null,
  ) = mapOf(
      "route" to route,
      "method" to method,
      "status" to status,
      "duration_ms" to durationMs,
      "request_id" to requestId,
      "error_code" to errorCode,
      "retry_count" to retryCount,
  )

  internal fun renderEvent(event: String, fields: Map<String, Any?>): String {
    // plus keeps the right-hand value on duplicate keys, so a caller field with the same name as a
    // base field replaces it.
    val sanitized = baseFields().plus(fields)
      .mapNotNull { (key, value) ->
        sanitize(key, value)?.let { "$key=$it" }
      }
      .sorted()
    return listOf("event=$event").plus(sanitized).joinToString(" ")
  }

  private fun baseFields(): Map<String, Any?> =
    mapOf(
      "app_version" to BuildConfig.VERSION_NAME,
      "build_number" to BuildConfig.VERSION_CODE,
      "platform" to "android",
      "os_version" to Build.VERSION.RELEASE,
      "device_model" to Build.MODEL,
    )

  /**
   * Lowercasing first makes key checks case-insensitive; a value whose text becomes empty is
   * dropped like a null.
   */
  private fun sanitize(key: String, value: Any?): String? {
    if (value == null) return null
    val normalizedKey = key.lowercase(Locale.ROOT)
    if (isSensitiveKey(normalizedKey)) {
      return "<redacted>"
    }
    return redactRenderedValue(value.toString())
      .takeIf(String::isNotEmpty)
  }

  /**
   * Rewrites each name=value or name:value run, case-insensitively, to name=<redacted>, with the
   * value ending at whitespace. For example, "id token:abc ok" becomes "id token=<redacted> ok".
   */
  private fun redactRenderedValue(value: String): String {
    val sensitivePatterns = listOf(
      Regex("""(?i)(token|authorization|cookie|email|phone|address|lat|lng|prompt|responseText|idempotency|voterId|householdId)=([^\s]+)"""),
      Regex("""(?i)(token|authorization|cookie|email|phone|address|lat|lng|prompt|responseText|idempotency|voterId|householdId):([^\s]+)"""),
    )
    var redacted = value
    for (pattern in sensitivePatterns) {
      redacted = pattern.replace(redacted, "\$1=<redacted>")
    }
    return redacted
  }

  private fun isSensitiveKey(key: String): Boolean {
    val sensitiveFragments = listOf(
      "token",
      "authorization",
      "cookie",
      "body",
      "payload",
      "email",
      "phone",
      "address",
      "lat",
      "lng",
      "prompt",
      "ocr_text",
      "raw_text",
      "note_text",
      "message_body",
      "survey_answer",
      "voter_id",
      "household_id",
      "idempotency",
    )
    // Substring match, so any key that contains a fragment, such as session_token, counts as
    // sensitive.
    return sensitiveFragments.any(key::contains)
  }
}
