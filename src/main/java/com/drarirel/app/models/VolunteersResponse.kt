/*
 * Serializable wrapper that carries a list of volunteers under one field.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class VolunteersResponse(
    val volunteers: List<VolunteerInfo>,
)
