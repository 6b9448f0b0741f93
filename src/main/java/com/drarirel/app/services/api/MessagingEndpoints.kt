/*
 * Describes the messaging API as ApiEndpoint values without sending any request. The list,
 * teammates and stream endpoints are fixed. The factory functions put a channel id into the path
 * and may add query parameters, a non-default HTTP method or a serializable request body.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

object MessagingEndpoints {
    val channels = ApiEndpoint("/api/messaging/channels")
    val teammates = ApiEndpoint("/api/messaging/teammates")
    val stream = ApiEndpoint("/api/messaging/stream")

    fun channelDetail(channelId: String) =
        ApiEndpoint("/api/messaging/channels/$channelId")

    /**
     * limit is always sent, but cursor is added only when non-null. For example, messages("c1")
     * gives queryParams {limit=50}, while messages("c1", "x", 20) gives {limit=20, cursor=x}.
     */
    fun messages(channelId: String, cursor: String? = null, limit: Int = 50) =
        ApiEndpoint(
            path = "/api/messaging/channels/$channelId/messages",
            queryParams = buildMap {
                put("limit", limit.toString())
                cursor?.let { put("cursor", it) }
            },
        )

    /**
     * Uses the same path as messages, so only the Post method and the body tell the two apart.
     */
    fun sendMessage(channelId: String, content: String, parentId: String? = null) =
        ApiEndpoint(
            path = "/api/messaging/channels/$channelId/messages",
            method = HttpMethod.Post,
            body = SendMessageBody(content = content, parentId = parentId),
        )

    /**
     * Sends a Put with no body, because the channel id in the path is all it carries.
     */
    fun markRead(channelId: String) =
        ApiEndpoint(
            path = "/api/messaging/channels/$channelId/read",
            method = HttpMethod.Put,
        )

    fun createChannel(name: String, description: String? = null, memberIds: List<String>) =
        ApiEndpoint(
            path = "/api/messaging/channels",
            method = HttpMethod.Post,
            body = CreateChannelBody(name = name, description = description, memberIds = memberIds),
        )

    fun startDM(userId: String) =
        ApiEndpoint(
            path = "/api/messaging/dm",
            method = HttpMethod.Post,
            body = StartDMBody(userId = userId),
        )

    fun broadcast(content: String) =
        ApiEndpoint(
            path = "/api/messaging/broadcast",
            method = HttpMethod.Post,
            body = BroadcastBody(content = content),
        )

    /**
     * These body classes are private, so callers can build them only through the factory functions
     * above.
     */
    @Serializable
    private data class SendMessageBody(val content: String, val parentId: String? = null)

    @Serializable
    private data class CreateChannelBody(val name: String, val description: String? = null, val memberIds: List<String>)

    @Serializable
    private data class StartDMBody(val userId: String)

    @Serializable
    private data class BroadcastBody(val content: String)
}
