/*
 * Three volunteer answers, serialized as lowercase strings and shown to users by their display
 * names.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VolunteerInterest(val displayName: String) {
    @SerialName("yes") YES("Yes"), @SerialName("maybe") MAYBE("Maybe"), @SerialName("no") NO("No")
}
