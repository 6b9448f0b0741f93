/*
 * Ways of contacting someone, each with a present label, a past-tense label and an icon name.
 */
package com.drarirel.app.ui.contacts

enum class OutreachMethod(val displayName: String, val pastDisplayName: String, val icon: String) {
    CALL("Call", "Called", "phone"),
    TEXT("Text", "Texted", "message"),
    IN_PERSON("1-on-1", "Met 1-on-1", "person"),
    SOCIAL("Social", "Shared Socially", "share")
}
