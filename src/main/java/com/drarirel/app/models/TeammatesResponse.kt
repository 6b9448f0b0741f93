/*
 * Serializable wrapper whose single field holds the list of Teammate records.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class TeammatesResponse(
    val teammates: List<Teammate>,
)
