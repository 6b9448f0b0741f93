package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

/** One signature of a petition saved through POST /api/admin/petitions. */
@Serializable
data class PetitionSignatureInput(
    val lineNumber: Int? = null,
    val firstName: String,
    val lastName: String,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val dateSigned: String? = null,
)
