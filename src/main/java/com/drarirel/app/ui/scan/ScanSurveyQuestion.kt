package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

/** A campaign survey question the scan should read answers to. */
@Serializable
data class ScanSurveyQuestion(
    val id: String,
    val question: String,
    val type: String,
    val options: List<String>? = null,
)
