/*
 * Serializable scale of four confidence levels, each read and written as its lowercase SerialName,
 * with VERY_LOW hyphenated.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConfidenceLevel {
    @SerialName("high") HIGH,
    @SerialName("medium") MEDIUM,
    @SerialName("low") LOW,
    @SerialName("very-low") VERY_LOW
}
