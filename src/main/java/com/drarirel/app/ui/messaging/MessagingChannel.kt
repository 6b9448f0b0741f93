/*
 * Describes a channel with an optional name, unread count and latest-message summary.
 */
package com.drarirel.app.ui.messaging

data class MessagingChannel(
    val id: String,
    val name: String? = null,
    val isDirect: Boolean = false,
    val isBroadcast: Boolean = false,
    val unreadCount: Int? = null,
    val lastMessage: LastMessage? = null
) {
    /**
     * A null name falls back to "Channel"; an empty name is kept as is.
     */
    val displayName: String get() = name ?: "Channel"
}
