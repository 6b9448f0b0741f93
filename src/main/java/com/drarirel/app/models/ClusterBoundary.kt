/*
 * Serializable shape made of a type string and three levels of nested lists of doubles.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ClusterBoundary(
    val type: String,
    val coordinates: List<List<List<Double>>>,
)
