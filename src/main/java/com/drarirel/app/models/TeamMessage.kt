package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * A single message in a team channel.
 * [senderName] may be absent from the payload and can be set afterwards.
 */
@Serializable
data class TeamMessage(
    val id: String,
    val channelId: String,
    val senderId: String,
    val content: String,
    val messageType: String,
    val parentId: String? = null,
    val isEdited: Boolean,
    val isDeleted: Boolean,
    val createdAt: String,
    val updatedAt: String,
    var senderName: String? = null,
) {
    /**
     * Exact, case-sensitive match against the raw messageType string; any other value, including
     * "System", makes both flags false.
     */
    val isSystem:       Boolean get() = messageType == "system"
    /**
     * Both flags can never be true at once, since messageType holds only one value.
     */
    val isAnnouncement: Boolean get() = messageType == "announcement"
}
