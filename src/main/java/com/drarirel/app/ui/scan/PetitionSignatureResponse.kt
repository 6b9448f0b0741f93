package com.drarirel.app.ui.scan

import kotlinx.serialization.Serializable

/** One signature line read from a petition sheet. */
@Serializable
data class PetitionSignatureResponse(
    val lineNumber: Int? = null,
    val firstName: String = "",
    val lastName: String = "",
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val dateSigned: String? = null,
)
