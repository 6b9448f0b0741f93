/*
 * Enumerates canvass outcomes, each carrying a serialized string value plus a derived display
 * label, color, map icon name and survey rule. The notePrompt property depends on
 * allowsSurveyAnswers, so changing which statuses allow answers also changes their prompt.
 */
package com.drarirel.app.models

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable

@Serializable
enum class CanvassStatus(val value: String) {
    UNVISITED("unvisited"),
    SUPPORTER("supporter"),
    NOT_SUPPORTER("not_supporter"),
    UNDECIDED("undecided"),
    OTHER("other");

    val label: String
        get() = when (this) {
            UNVISITED -> "Unvisited"
            SUPPORTER -> "Supporter"
            NOT_SUPPORTER -> "Opposed"
            UNDECIDED -> "Undecided"
            OTHER -> "Other"
        }

    val color: Color
        get() {
            return when (this) {
                // Each color is a fully opaque ARGB value, with the leading FF as alpha.
                UNVISITED -> Color(0xFF6B7280) // Gray
                SUPPORTER -> Color(0xFF10B981) // Green
                NOT_SUPPORTER -> Color(0xFFEF4444) // Red
                UNDECIDED -> Color(0xFFF59E0B) // Amber
                OTHER -> Color(0xFF3B82F6) // Blue
            }
        }

    val mapIcon: String
        get() = when (this) {
            // UNVISITED gets an empty icon name, unlike every other status.
            UNVISITED -> ""
            SUPPORTER -> "check"
            NOT_SUPPORTER -> "close"
            UNDECIDED -> "help_outline"
            OTHER -> "remove"
        }

    val allowsSurveyAnswers: Boolean
        get() = when (this) {
            UNVISITED, OTHER -> false
            SUPPORTER, NOT_SUPPORTER, UNDECIDED -> true
        }

    /**
     * For example, SUPPORTER yields the what-they-said prompt, while OTHER asks why answers could
     * not be logged.
     */
    val notePrompt: String
        get() = if (allowsSurveyAnswers) "Add what they said..." else "Add why you could not log survey answers..."
}
