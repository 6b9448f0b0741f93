/*
 * Holds a returned id and a success flag that is null when omitted.
 */
package com.drarirel.app.services.repositories

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateContactResponse(
    val id: String,
    val success: Boolean? = null
)
