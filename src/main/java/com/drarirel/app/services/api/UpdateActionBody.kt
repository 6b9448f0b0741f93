/*
 * Request body for updating an action: every field is optional and defaults to null, so a body may
 * carry any subset.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

/**
 * When decoding, a key absent from the input takes its null default rather than failing.
 */
@Serializable
data class UpdateActionBody(
    val contacted: Boolean? = null,
    val outreachMethod: String? = null,
    val contactOutcome: String? = null,
    val notes: String? = null,
    val volunteerInterest: String? = null,
    val surveyResponses: Map<String, String>? = null,
    val followUpDate: String? = null
)
