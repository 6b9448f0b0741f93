package com.drarirel.app.services.repositories

import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ScanEndpoints
import com.drarirel.app.ui.scan.PetitionScanResponse
import com.drarirel.app.ui.scan.ScanSheetBody
import com.drarirel.app.ui.scan.ScanSheetResponse
import com.drarirel.app.ui.scan.ScanSurveyQuestion
import com.drarirel.app.ui.scan.SignInScanResponse

/**
 * Sends scanned sheet images to the process-sheet endpoint. Every scan mode goes through the same
 * endpoint; only the mode and the decoded response type differ.
 */
class ScanRepository {

    /**
     * Generic sheet processor for the given [mode], optionally with the survey questions to read.
     */
    suspend fun processSheet(
        image: String,
        mimeType: String,
        mode: String,
        surveyQuestions: List<ScanSurveyQuestion>?,
    ): ScanSheetResponse {
        val body = ScanSheetBody(image, mimeType, mode, surveyQuestions)
        // The caller chooses the response type only through mode, so a mode with its own response
        // shape should use a dedicated method.
        return ApiClient.request<ScanSheetResponse>(ScanEndpoints.processSheet(body))
    }

    /**
     * Sign-in sheet scan: the process-sheet endpoint in "signin" mode, decoded as [SignInScanResponse].
     */
    suspend fun processSignInSheet(image: String, mimeType: String): SignInScanResponse {
        // Survey questions are passed as null because sign-in mode reads no survey; the mode
        // string must match what the endpoint expects, or the response won't decode as
        // SignInScanResponse.
        val body = ScanSheetBody(image, mimeType, "signin", null)
        return ApiClient.request<SignInScanResponse>(ScanEndpoints.processSheet(body))
    }

    /**
     * Petition sheet scan: the process-sheet endpoint in "petition" mode, decoded as [PetitionScanResponse].
     */
    suspend fun processPetitionSheet(image: String, mimeType: String): PetitionScanResponse {
        // Same request shape as sign-in; only the mode string and the decoded type change, so the
        // two must stay paired.
        val body = ScanSheetBody(image, mimeType, "petition", null)
        return ApiClient.request<PetitionScanResponse>(ScanEndpoints.processSheet(body))
    }
}
