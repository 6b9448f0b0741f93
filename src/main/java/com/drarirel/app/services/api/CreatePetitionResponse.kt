/*
 * Serializable creation result where only sheetId must be present; absent fields become false,
 * zero or null.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatePetitionResponse(
    val success: Boolean = false,
    val sheetId: String,
    val signatureCount: Int = 0,
    val isDuplicate: Boolean? = null,
)
