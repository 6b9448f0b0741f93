package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

/** One row read from a contact or sign-in sheet. */
@Serializable
data class ScannedContactResponse(
    val firstName: String = "",
    val lastName: String = "",
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val surveyResponses: Map<String, String>? = null,
)
