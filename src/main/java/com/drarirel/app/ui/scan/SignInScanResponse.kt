package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

/** A scanned sign-in sheet: its event, when the sheet shows one, and its rows. */
@Serializable
data class SignInScanResponse(
    val eventTitle: String? = null,
    val eventDate: String? = null,
    val entries: List<ScannedContactResponse> = emptyList(),
)
