/*
 * Sealed set of chat stream outcomes: text, an error message, completion, or a named tool result
 * with its id and JSON payload.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.json.JsonObject

/** Event types emitted by the chat stream. */
sealed class ChatStreamEvent {
    data class Text(val text: String) : ChatStreamEvent()
    data class Error(val message: String) : ChatStreamEvent()
    data object Done : ChatStreamEvent()
    data class ToolResult(val id: String, val name: String, val result: JsonObject) : ChatStreamEvent()
}
