/*
 * Serializable pairing of a Household list with CanvassStats; both fields are required.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdsResponse(
    val households: List<Household>,
    val stats: CanvassStats
)
