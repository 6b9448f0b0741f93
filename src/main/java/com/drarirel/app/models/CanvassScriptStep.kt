/*
 * Serializable script step whose options default to null when missing from decoded input.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class CanvassScriptStep(
    val id: String,
    val type: String,
    val label: String,
    val options: List<CanvassScriptStepOption>? = null,
)
