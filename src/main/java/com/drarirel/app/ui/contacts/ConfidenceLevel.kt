/*
 * Ranks match confidence from HIGH down to VERY_LOW, each with a display label.
 */
package com.drarirel.app.ui.contacts

enum class ConfidenceLevel(val label: String) {
    HIGH("High"),
    MEDIUM("Medium"),
    LOW("Low"),
    VERY_LOW("Very Low"),
}
