/*
 * Holds an API error body with a single error string, serializable through kotlinx.serialization.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val error: String
)
