package com.drarirel.app.services.repositories

import com.drarirel.app.models.CreateChannelResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiError
import com.drarirel.app.services.api.MessagingEndpoints

/**
 * Holds no state, so instances are interchangeable.
 */
class MessagingRepository {

    /**
     * Creates a channel and returns its id. Failures surface as [ApiError]
     * (unauthorized, server, decoding or network errors).
     */
    @Throws(ApiError::class)
    suspend fun createChannel(name: String, description: String?, memberIds: List<String>): String {
        // The response type annotation selects what ApiClient.request decodes into; a body that
        // does not match CreateChannelResponse surfaces as a decoding ApiError.
        val response: CreateChannelResponse = ApiClient.request(
            MessagingEndpoints.createChannel(name, description, memberIds)
        )
        return response.channelId
    }
}
