/*
 * Sealed hierarchy of API failures, so a `when` over it can cover every case; each case supplies
 * the message handed to Exception.
 */
package com.drarirel.app.services.api

sealed class ApiError(override val message: String) : Exception(message) {
    object Unauthorized : ApiError("Session expired. Please sign in again.")
    object InvalidResponse : ApiError("Invalid server response")
    data class DecodingError(override val cause: Throwable) : ApiError("Data error: ${cause.message}")
    data class ServerError(val statusCode: Int, val serverMessage: String) : ApiError(serverMessage)
    /**
     * Falls back to a generic message when the cause carries none.
     */
    data class NetworkError(override val cause: Throwable) : ApiError(cause.message ?: "Network error")
}
