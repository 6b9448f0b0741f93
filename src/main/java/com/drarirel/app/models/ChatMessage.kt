package com.drarirel.app.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * One chat message (role "user" or "assistant"). toolResults is the server's raw record of the
 * tools used; toolResultItems and statusPills are derived from it (Chat.kt).
 */
@Serializable
data class ChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String? = null,
    val toolResults: JsonElement = JsonNull,
    @Transient val toolResultItems: List<ToolResult> = emptyList(),
    val statusPills: List<AiCoachStatusPill> = emptyList(),
)
