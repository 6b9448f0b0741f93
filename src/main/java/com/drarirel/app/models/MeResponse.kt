/*
 * Holds a deserialized current-user response: the user, their memberships and optional session
 * details.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the input when decoding.
 */
@Serializable
data class MeResponse(
    val user: User,
    val memberships: List<Membership>,
    val activeMembership: Membership? = null,
    val userProducts: List<String>? = null,
    val sessionToken: String? = null
)
