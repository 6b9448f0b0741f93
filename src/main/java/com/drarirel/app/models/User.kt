package com.drarirel.app.models

import kotlinx.serialization.Serializable

/** The signed-in user, as /api/auth/me and the verify-code response carry it. */
@Serializable
data class User(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val isPlatformAdmin: Boolean = false,
)
