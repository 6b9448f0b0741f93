package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

/** One contact an admin adds for a volunteer through POST /api/admin/contacts. */
@Serializable
data class AdminContactInput(
    val firstName: String,
    val lastName: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val surveyResponses: Map<String, String>? = null,
)
