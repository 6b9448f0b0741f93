/*
 * Serializable result listing scanned contacts; the volunteer name is null when omitted.
 */
package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

@Serializable
data class ScanSheetResponse(
    val volunteerName: String? = null,
    val contacts: List<ScannedContactResponse>,
)
