package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

/** Endpoint descriptors for AI chat. */
object ChatEndpoints {

    /** Sends a chat message. Options: message, history (optional). */
    fun send(message: String, history: List<Map<String, String>>? = null) = ApiEndpoint(
        path = "/api/ai/chat",
        method = HttpMethod.Post,
        body = ChatSendBody(message = message, history = history),
    )

    /** Loads the chat history. */
    val history = ApiEndpoint(path = "/api/ai/history")

    /** Body shape for the send endpoint. */
    @Serializable
    private data class ChatSendBody(
        val message: String,
        val history: List<Map<String, String>>? = null,
    )
}
