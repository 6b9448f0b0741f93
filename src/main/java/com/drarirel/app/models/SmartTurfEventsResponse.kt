/*
 * Serializable wrapper for a list of SmartTurfEvent; decoding requires the events field.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class SmartTurfEventsResponse(
    val events: List<SmartTurfEvent>
)
