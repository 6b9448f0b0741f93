/*
 * Serializable value and label pair that fills a step's options list.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class CanvassScriptStepOption(
    val value: String,
    val label: String,
)
