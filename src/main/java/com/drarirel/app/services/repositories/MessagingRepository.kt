/*
 * Wraps the team-messaging endpoints (channels, messages, direct messages, teammates) as suspend
 * calls. Each call builds one request from MessagingEndpoints, sends it through ApiClient and
 * unwraps the decoded response envelope to the one field the caller needs. The class keeps no
 * state, so calls can come in any order, and nothing here catches errors, so ApiClient failures
 * reach the caller unchanged.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.models.ChannelDetailResponse
import com.drarirel.app.models.ChannelsResponse
import com.drarirel.app.models.CreateChannelResponse
import com.drarirel.app.models.DMResponse
import com.drarirel.app.models.MessagesResponse
import com.drarirel.app.models.MessagingChannel
import com.drarirel.app.models.SendMessageResponse
import com.drarirel.app.models.TeamMessage
import com.drarirel.app.models.Teammate
import com.drarirel.app.models.TeammatesResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiError
import com.drarirel.app.services.api.MessagingEndpoints

class MessagingRepository {
    // ApiClient.request handles status checks, error-body decoding, logging and telemetry.
    @Throws(ApiError::class)
    suspend fun fetchChannels(): List<MessagingChannel> {
        val response = ApiClient.request<ChannelsResponse>(MessagingEndpoints.channels)
        return response.channels
    }

    @Throws(ApiError::class)
    suspend fun fetchChannelDetail(channelId: String): MessagingChannel {
        val resp: ChannelDetailResponse = ApiClient.request(
            MessagingEndpoints.channelDetail(channelId)
        )
        return resp.channel
    }

    suspend fun fetchMessages(
        channelId: String,
        cursor: String? = null
    ): Pair<List<TeamMessage>, Boolean> {
        val response: MessagesResponse = ApiClient.request(MessagingEndpoints.messages(channelId, cursor))
        // Returns the page paired with the server's hasMore flag, and a null cursor goes to
        // MessagingEndpoints.messages as is.
        return response.messages to response.hasMore
    }

    suspend fun markRead(channelId: String) {
        // Nothing is decoded or returned here, so callers learn only whether the call completed.
        ApiClient.requestVoid(MessagingEndpoints.markRead(channelId))
    }

    /** Posts a message (a reply when [parentId] is given) and returns it as the server stored it. */
    @Throws(ApiError::class)
    suspend fun sendMessage(channelId: String, content: String, parentId: String? = null): TeamMessage {
        val response: SendMessageResponse = ApiClient.request(MessagingEndpoints.sendMessage(channelId, content, parentId))
        return response.message
    }

    /**
     * Creates a channel and returns its id. Failures surface as [ApiError]
     * (unauthorized, server, decoding or network errors).
     */
    @Throws(ApiError::class)
    suspend fun createChannel(name: String, description: String?, memberIds: List<String>): String {
        val response: CreateChannelResponse = ApiClient.request(
            MessagingEndpoints.createChannel(name, description, memberIds)
        )
        // Only the new id comes back, and callers wanting the full channel must follow up with
        // fetchChannelDetail.
        return response.channelId
    }

    /** Opens (or reuses) the direct-message channel with [userId] and returns its id. */
    @Throws(ApiError::class)
    suspend fun startDM(userId: String): String {
        val response: DMResponse = ApiClient.request(MessagingEndpoints.startDM(userId))
        // Like createChannel, this yields just the id and leaves the channel itself to a separate
        // fetch.
        return response.channelId
    }

    @Throws(ApiError::class)
    suspend fun fetchTeammates(): List<Teammate> {
        val response = ApiClient.request<TeammatesResponse>(MessagingEndpoints.teammates)
        return response.teammates
    }
}
