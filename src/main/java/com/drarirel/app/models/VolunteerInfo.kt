package com.drarirel.app.models

import kotlinx.serialization.Serializable

/** A member of the campaign that an admin can add scanned contacts for. */
@Serializable
data class VolunteerInfo(
    val userId: String,
    val name: String,
    val email: String? = null,
)
