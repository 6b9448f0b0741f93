/*
 * Serializable payload of an image string, its MIME type, a mode and optional survey questions.
 */
package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

@Serializable
data class ScanSheetBody(
    val image: String,
    val mimeType: String,
    val mode: String,
    val surveyQuestions: List<ScanSurveyQuestion>? = null,
)
