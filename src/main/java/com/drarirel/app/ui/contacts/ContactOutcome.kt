/*
 * Possible results of reaching a contact, each paired with a display name shown to users.
 */
package com.drarirel.app.ui.contacts

enum class ContactOutcome(val displayName: String) {
    SUPPORTER("Supporter"),
    UNDECIDED("Undecided"),
    OPPOSED("Opposed"),
    LEFT_MESSAGE("Left Message"),
    NO_ANSWER("No Answer"),
}
