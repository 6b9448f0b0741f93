/*
 * Sends a hand-drawn canvas to the backend for handwriting parsing and maps the returned status
 * words onto the app's canvass enums. parseDrawing flattens the bitmap onto a solid background,
 * encodes it as Base64 PNG and sends it with a slim map of each nearby household. It logs the
 * request's start and its success or failure. The two string mappers are separate calls that a
 * caller can apply to the status and subStatus of the result.
 */
package com.drarirel.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.CanvassEndpoints
import kotlinx.serialization.Serializable
import java.io.ByteArrayOutputStream

class HandwritingService {
    /**
     * Every field is nullable with a null default, so a partial server reply still deserializes;
     * error is also filled locally for an empty drawing.
     */
    @Serializable data class ParseResult(
        val householdId: String? = null,
        val status: String? = null,
        val subStatus: String? = null,
        val note: String? = null,
        val rawText: String? = null,
        val error: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
    )

    suspend fun parseDrawing(drawing: Bitmap?, nearbyHouseholds: List<Household>, realWorldMode: Boolean = false): ParseResult {
        /**
         * A null or zero-sized drawing returns at once with error "empty_drawing" and makes no
         * network call.
         */
        if (drawing == null || drawing.width == 0 || drawing.height == 0) return ParseResult(error = "empty_drawing")
        // Flatten the drawing onto a solid dark background before encoding it as PNG
        val bg = Bitmap.createBitmap(drawing.width, drawing.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bg)
        /**
         * Filling the background first means transparent pixels of the drawing end up as this dark
         * colour rather than staying transparent.
         */
        canvas.drawColor(Color.rgb(26, 26, 38))
        canvas.drawBitmap(drawing, 0f, 0f, null)

        val stream = ByteArrayOutputStream()
        bg.compress(Bitmap.CompressFormat.PNG, 100, stream)
        /**
         * NO_WRAP keeps the Base64 text on one line with no line breaks.
         */
        val base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        /**
         * Only the temporary background bitmap is recycled; the caller's drawing is left alone.
         */
        bg.recycle()

        val householdData = nearbyHouseholds.map { h ->
            buildMap<String, String> {
                put("id", h.id)
                put("firstName", h.firstName)
                put("lastName", h.lastName)
                put("address", h.address)
                // The apt key is present only when non-empty, so entries can have four or five
                // keys.
                if (!h.apt.isNullOrEmpty()) put("apt", h.apt)
            }
        }

        /**
         * One start time feeds duration_ms in both the success and the failure paths.
         */
        val startedAt = System.currentTimeMillis()
        MobileLog.i(TAG, "ocr_request_started", mapOf(
            "operation" to "parse_handwriting",
            "provider" to "backend_ai",
            "household_count" to nearbyHouseholds.size,
        ))
        return try {
            ApiClient.request<ParseResult>(CanvassEndpoints.parseHandwriting(base64, "image/png", householdData, realWorldMode)).also {
                MobileLog.i(TAG, "ocr_request_succeeded", mapOf(
                    "operation" to "parse_handwriting",
                    "provider" to "backend_ai",
                    "duration_ms" to (System.currentTimeMillis() - startedAt),
                ))
            }
        } catch (error: Exception) {
            MobileLog.e(TAG, "ocr_request_failed", mapOf(
                "operation" to "parse_handwriting",
                "provider" to "backend_ai",
                "duration_ms" to (System.currentTimeMillis() - startedAt),
                "error_code" to MobileLog.errorCode(error),
            ), error)
            MobileTelemetry.recordHandledError(
                MobileLog.errorCode(error),
                "ocr",
                mapOf("operation" to "parse_handwriting", "provider" to "backend_ai", "duration_ms" to (System.currentTimeMillis() - startedAt), "failure_category" to "ocr_request_failed"),
                error,
            )
            // The failure is rethrown after logging, so callers must catch it; request errors
            // never come back as ParseResult.error.
            throw error
        }
    }

    /**
     * Matching ignores case, and the sub-status words also map to OTHER; for example "Moved" gives
     * OTHER here and MOVED from subStatusFromString.
     */
    fun statusFromString(str: String?): CanvassStatus? = when (str?.lowercase()) {
        "supporter", "sup" -> CanvassStatus.SUPPORTER
        "undecided", "und" -> CanvassStatus.UNDECIDED
        "opponent", "not_supporter", "opposed" -> CanvassStatus.NOT_SUPPORTER
        "other", "not_home", "moved", "deceased", "refused", "inaccessible" -> CanvassStatus.OTHER
        else -> null
    }

    /**
     * Only the five sub-status words match, so "other" or null gives null.
     */
    fun subStatusFromString(str: String?): OtherSubStatus? = when (str?.lowercase()) {
        "not_home" -> OtherSubStatus.NOT_HOME
        "moved" -> OtherSubStatus.MOVED
        "deceased" -> OtherSubStatus.DECEASED
        "refused" -> OtherSubStatus.REFUSED
        "inaccessible" -> OtherSubStatus.INACCESSIBLE
        else -> null
    }

    companion object {
        private const val TAG = "HandwritingService"
    }
}
