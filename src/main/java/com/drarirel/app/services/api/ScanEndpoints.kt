/*
 * Wraps a ScanSheetBody built by the caller in a POST endpoint for the sheet-scan path, passing
 * the body through unchanged.
 */
package com.drarirel.app.services.api

import com.drarirel.app.ui.scan.ScanSheetBody
import io.ktor.http.HttpMethod

/**
 * AI sheet scan endpoint builders.
 */
object ScanEndpoints {

    fun processSheet(body: ScanSheetBody): ApiEndpoint =
        ApiEndpoint(
            path = "/api/ai/scan-sheet",
            method = HttpMethod.Post,
            body = body
        )
}
