/*
 * Turns a named tool call and its loosely typed result map into display text, an icon name and a
 * chip color. Each computed property switches on name, and for some names it also reads keys from
 * result with safe casts. A missing or mistyped value therefore falls back to generic text or a
 * default color instead of throwing. Nothing is cached, so every read recomputes from the
 * constructor values.
 */
package com.drarirel.app.models

import androidx.compose.ui.graphics.Color
import java.util.UUID

/**
 * id defaults to a fresh random UUID string, so two results with equal name and map still compare
 * unequal unless id is passed explicitly.
 */
data class ToolResult(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val result: Map<String, Any?>,
) {
    /**
     * Unlisted names fall back to replacing underscores with spaces and capitalizing the first
     * letter, e.g. "sync_lists" becomes "Sync lists".
     */
    val label: String
        get() = when (name) {
            "get_contacts_summary" -> "Checked summary"
            "get_next_contact" -> {
                // A safe cast yields null for an absent key or a non-string value, and null
                // selects the fallback text.
                val personName = result["name"] as? String
                if (personName != null) "Next: $personName" else "Checked contacts"
            }
            "log_conversation" -> {
                val outcome = result["outcome"] as? String
                "Logged: ${outcome ?: "conversation"}"
            }
            "add_contact" -> {
                // The contact entry must itself be a map, and both names must be strings;
                // otherwise the text is the generic "Added contact".
                val contact = result["contact"] as? Map<*, *>
                val firstName = contact?.get("firstName") as? String
                val lastName = contact?.get("lastName") as? String
                if (firstName != null && lastName != null) "Added $firstName $lastName" else "Added contact"
            }
            "get_contact_details" -> "Looked up contact"
            "set_workflow_mode" -> "Set Workflow Mode"
            "run_matching" -> {
                // These values are not cast, so any non-null values are shown through toString,
                // e.g. matched=12 and total=40 give "Matched 12 of 40 to voter file".
                val matched = result["matched"]
                val total = result["total"]
                if (matched != null && total != null) "Matched $matched of $total to voter file" else "Ran voter file matching"
            }
            "update_match_status" -> {
                val status = result["status"] as? String
                // Any status other than exactly "confirmed", including null, is reported as
                // rejected.
                if (status == "confirmed") "Voter file match confirmed" else "Voter file match rejected"
            }
            "get_upcoming_events" -> "Checked events"
            "record_event_rsvp" -> {
                val eventTitle = result["eventTitle"] as? String
                if (eventTitle != null) {
                    // A missing status becomes empty and, like any unknown value, maps to "No";
                    // e.g. status "maybe" with eventTitle "Rally" gives "Maybe for Rally".
                    val status = result["status"] as? String ?: ""
                    val response = when (status) {
                        "yes" -> "Yes"
                        "maybe" -> "Maybe"
                        else -> "No"
                    }
                    "$response for $eventTitle"
                } else {
                    "Recorded event RSVP"
                }
            }
            else -> name.replace("_", " ").replaceFirstChar { it.uppercase() }
        }

    /**
     * Only update_match_status depends on result here, and it mirrors label's
     * confirmed-or-rejected split.
     */
    val icon: String
        get() = when (name) {
            "get_contacts_summary" -> "list"
            "get_next_contact" -> "arrow_forward"
            "log_conversation" -> "chat_bubble"
            "add_contact" -> "person_add"
            "get_contact_details" -> "person"
            "set_workflow_mode" -> "settings"
            "run_matching" -> "search"
            "update_match_status" -> {
                val status = result["status"] as? String
                if (status == "confirmed") "verified" else "gpp_bad"
            }
            "get_upcoming_events" -> "calendar_today"
            "record_event_rsvp" -> "event_available"
            else -> "check_circle"
        }

    /**
     * White at 60% alpha is the default for lookup-style tools, unknown names and unmatched
     * statuses.
     */
    val chipColor: Color
        get() = when (name) {
            "get_contacts_summary" -> Color.White.copy(alpha = 0.6f)
            "get_next_contact" -> Color(0xFF7C3AED)
            "log_conversation" -> Color(0xFFFF9800)
            "add_contact" -> Color(0xFF2196F3)
            "get_contact_details" -> Color.White.copy(alpha = 0.6f)
            "set_workflow_mode" -> Color.White.copy(alpha = 0.6f)
            "run_matching" -> Color(0xFF10B981)
            "update_match_status" -> {
                val status = result["status"] as? String
                if (status == "confirmed") Color(0xFF4CAF50) else Color(0xFFEF4444)
            }
            "get_upcoming_events" -> Color.White.copy(alpha = 0.6f)
            "record_event_rsvp" -> {
                // Only "yes" and "maybe" get their own colors; "no", null or any other status
                // falls to the default.
                when (result["status"] as? String) {
                    "yes" -> Color(0xFF10B981)
                    "maybe" -> Color(0xFFFF9800)
                    else -> Color.White.copy(alpha = 0.6f)
                }
            }
            else -> Color.White.copy(alpha = 0.6f)
        }
}
