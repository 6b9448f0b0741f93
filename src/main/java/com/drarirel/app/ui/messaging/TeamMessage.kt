/*
 * Holds one message's text, sender, timestamp string and deletion flag, plus a type string that
 * sets its kind.
 */
package com.drarirel.app.ui.messaging

data class TeamMessage(
    val id: String,
    val content: String = "",
    val senderId: String = "",
    val senderName: String? = null,
    val createdAt: String = "",
    val messageType: String = "text",
    val isDeleted: Boolean = false
) {
    /**
     * These are exact, case-sensitive matches, so "text" or any other type makes both flags false.
     */
    val isSystem: Boolean get() = messageType == "system"
    val isAnnouncement: Boolean get() = messageType == "announcement"
}
