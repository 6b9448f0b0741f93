/*
 * Serializable body naming the single contact to delete by its identifier.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteContactBody(
    val contactId: String
)
