/*
 * Serializable petition response holding optional petitioner name, date, and signature entries.
 */
package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing; signatures become empty.
 */
@Serializable
data class PetitionScanResponse(
    val petitionerName: String? = null,
    val date: String? = null,
    val signatures: List<PetitionSignatureResponse> = emptyList()
)
