/*
 * Sorts voters into three segments, each with a short display label.
 */
package com.drarirel.app.ui.contacts

enum class VoterSegment(val displayName: String) {
    SUPER_VOTER("Regular"),
    SOMETIMES_VOTER("Sometimes"),
    RARELY_VOTER("Rarely")
}
