package com.drarirel.app.services.repositories

import com.drarirel.app.models.ChannelsResponse
import com.drarirel.app.models.MessagingChannel
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiError
import com.drarirel.app.services.api.MessagingEndpoints

/**
 * Holds no state, so one instance can be shared or recreated freely.
 */
class MessagingRepository {
    // ApiClient.request handles status checks, error-body decoding, logging and telemetry.
    @Throws(ApiError::class)
    suspend fun fetchChannels(): List<MessagingChannel> {
        val endpoint = MessagingEndpoints.channels
        val response = ApiClient.request<ChannelsResponse>(endpoint)
        // Only the channel list is returned; any other fields decoded into ChannelsResponse are
        // discarded here.
        return response.channels
    }

}
