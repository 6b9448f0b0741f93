package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

/** Request body of POST /api/contacts; category is RelationshipCategory.value. */
@Serializable
data class CreateContactBody(
    val firstName: String,
    val lastName: String,
    val phone: String? = null,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val age: Int? = null,
    val ageRange: String? = null,
    val gender: String? = null,
    val category: String,
    val contactOutcome: String? = null,
    val volunteerInterest: String? = null,
    val entryMethod: String? = null,
)
