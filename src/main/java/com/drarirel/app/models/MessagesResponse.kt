/*
 * A serializable page of team messages, with hasMore flagging further pages.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val messages: List<TeamMessage>,
    val hasMore: Boolean,
)
