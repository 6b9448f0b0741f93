package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Derived getters are not backing fields, so they stay out of serialized output.
 */
@Serializable
data class MessagingChannel(
    val id: String,
    val campaignId: String,
    val name: String? = null,
    val channelType: String,
    val description: String? = null,
    val createdBy: String,
    val isArchived: Boolean,
    val createdAt: String,
    val updatedAt: String,
    var unreadCount: Int? = null,
    var memberCount: Int? = null,
    var muted: Boolean? = null,
    var lastMessage: LastMessage? = null,
    var members: List<ChannelMember>? = null
) {
    /**
     * Matching is exact and case-sensitive; other type strings make all three flags false.
     */
    val isTeam: Boolean get() = channelType == "team"
    val isBroadcast: Boolean get() = channelType == "broadcast"
    val isDirect: Boolean get() = channelType == "direct"

    // Channel name if set, otherwise a member's name or email, otherwise "Unnamed"
    val displayName: String
        get() {
            // A name that is blank or literally "Unnamed" counts as unset, so a stored placeholder
            // still falls through to member-derived names.
            val channelName = name?.takeIf { it.isNotBlank() && it != "Unnamed" }
            if (channelName != null) return channelName

            // Try to compose a friendly name from the channel members (prefer userName, fall back to userEmail)
            members?.firstOrNull { !it.userName.isNullOrBlank() || !it.userEmail.isNullOrBlank() }?.let { m ->
                val composed = listOfNotNull(m.userName?.takeIf { it.isNotBlank() }, m.userEmail?.takeIf { it.isNotBlank() })
                    .firstOrNull()
                // Only the first member with any non-blank name or email is used; with no members
                // or none qualifying, the result is "Unnamed".
                if (!composed.isNullOrBlank()) return composed
            }

            return "Unnamed"
        }
}
