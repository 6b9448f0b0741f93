/*
 * Two segment filter choices, each carrying the label shown on screen.
 */
package com.drarirel.app.ui.contacts

enum class SegmentFilterOption(val label: String) {
    ALL("All"),
    TO_CONTACT("To Contact")
}
