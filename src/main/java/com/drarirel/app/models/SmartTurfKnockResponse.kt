/*
 * Serializable pair of a String id and a created flag; decoding requires both fields.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class SmartTurfKnockResponse(
    val id: String,
    val created: Boolean
)
