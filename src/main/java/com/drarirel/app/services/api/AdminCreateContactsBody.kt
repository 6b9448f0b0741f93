/*
 * Serializable payload naming the target user, the contacts to create and an optional entry
 * method.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminCreateContactsBody(
    val targetUserId: String,
    val contacts: List<AdminContactInput>,
    val entryMethod: String? = null
)
