/*
 * Lists three outreach kinds and gives each a label, a past-tense label and an icon name through
 * exhaustive when expressions, so a new constant must be added to all three.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OutreachMethod(val value: String) {
    /**
     * Each SerialName equals the constant's value, so serialized text and value stay identical.
     */
    @SerialName("text") TEXT("text"),
    @SerialName("call") CALL("call"),
    @SerialName("one-on-one") ONE_ON_ONE("one-on-one");

    val displayName: String
        get() = when (this) {
            TEXT -> "Text"
            CALL -> "Call"
            ONE_ON_ONE -> "1-on-1"
        }

    val pastDisplayName: String
        get() = when (this) {
            TEXT -> "Texted"
            CALL -> "Called"
            ONE_ON_ONE -> "Met 1-on-1"
        }

    val icon: String
        get() = when (this) {
            TEXT -> "message"
            CALL -> "phone"
            ONE_ON_ONE -> "people"
        }
}
