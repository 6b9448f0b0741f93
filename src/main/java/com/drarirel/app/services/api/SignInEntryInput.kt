package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

/** One attendee of a sign-in sheet saved through POST /api/admin/sign-in-sheets. */
@Serializable
data class SignInEntryInput(
    val firstName: String,
    val lastName: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val zip: String? = null,
)
