/*
 * Each contact outcome carries its serialized string twice, once as its SerialName and once as the
 * value property. Per-constant when expressions also map each outcome to a display label, an icon
 * name and a color name.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Possible outcomes of a contact attempt.
 */
@Serializable
enum class ContactOutcome(val value: String) {
    /**
     * Each SerialName repeats the constant's value string, so changing only one of the two makes
     * the serialized form and the value differ.
     */
    @SerialName("supporter")
    SUPPORTER("supporter"),

    @SerialName("undecided")
    UNDECIDED("undecided"),

    @SerialName("opposed")
    OPPOSED("opposed"),

    @SerialName("left-message")
    LEFT_MESSAGE("left-message"),

    @SerialName("no-answer")
    NO_ANSWER("no-answer");

    /**
     * This when has no else branch, so adding a constant will not compile until it gets a label
     * here and in the two mappings below.
     */
    val displayName: String
        get() = when (this) {
            SUPPORTER -> "Supporter"
            UNDECIDED -> "Undecided"
            OPPOSED -> "Opposed"
            LEFT_MESSAGE -> "Left Message"
            NO_ANSWER -> "No Answer"
        }

    val icon: String
        get() = when (this) {
            SUPPORTER -> "thumb_up"
            UNDECIDED -> "help"
            OPPOSED -> "thumb_down"
            LEFT_MESSAGE -> "email"
            NO_ANSWER -> "phone_disabled"
        }

    val colorName: String
        get() = when (this) {
            SUPPORTER -> "vcTeal"
            UNDECIDED -> "vcGold"
            OPPOSED -> "vcCoral"
            // LEFT_MESSAGE and NO_ANSWER map to the same color name.
            LEFT_MESSAGE, NO_ANSWER -> "vcSlate"
        }
}
