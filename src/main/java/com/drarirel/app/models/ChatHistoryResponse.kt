/*
 * Holds the chat history message list, decoded through kotlinx.serialization.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryResponse(
    val messages: List<ChatMessage>,
)
