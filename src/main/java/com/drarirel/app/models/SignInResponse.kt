/*
 * Serializable sign-in response; every field defaults to null, so keys missing from the input
 * still decode.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class SignInResponse(
    val requiresVerification: Boolean? = null,
    val email: String? = null,
    val pendingToken: String? = null
)
