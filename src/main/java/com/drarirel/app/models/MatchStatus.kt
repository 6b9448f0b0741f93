/*
 * Defines the four states a match result can hold, each serialized under its lowercase name rather
 * than the constant name.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The status assigned to a [MatchResult].
 */
@Serializable
enum class MatchStatus {
    @SerialName("confirmed") CONFIRMED,

    @SerialName("ambiguous") AMBIGUOUS,

    @SerialName("unmatched") UNMATCHED,

    @SerialName("pending") PENDING,
}
