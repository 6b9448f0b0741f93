/*
 * Sheet-creation response; only sheetId is required, the rest default when absent.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSignInSheetResponse(
    val success: Boolean = false,
    val sheetId: String,
    val entryCount: Int = 0
)
