package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

/** A contact as POST /api/match takes it; category is RelationshipCategory.value. */
@Serializable
data class PersonEntryRequest(
    val id: String,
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
)
