package com.drarirel.app.services.repositories

import com.drarirel.app.models.MessagesResponse
import com.drarirel.app.models.TeamMessage
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.MessagingEndpoints

class MessagingRepository {

    suspend fun fetchMessages(
        channelId: String,
        cursor: String?
    ): Pair<List<TeamMessage>, Boolean> {
        // A null cursor is passed through to the endpoint as is; the repository keeps no paging
        // state, so callers track the cursor themselves.
        val response: MessagesResponse = ApiClient.request(MessagingEndpoints.messages(channelId, cursor))
        // The second value is the server's hasMore flag, returned unchanged.
        return response.messages to response.hasMore
    }

}
