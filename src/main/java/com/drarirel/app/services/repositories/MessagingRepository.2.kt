package com.drarirel.app.services.repositories

import com.drarirel.app.models.ChannelDetailResponse
import com.drarirel.app.models.MessagingChannel
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiError
import com.drarirel.app.services.api.MessagingEndpoints

class MessagingRepository {

    /**
     * Errors from ApiClient.request propagate unchanged; nothing is caught or retried.
     */
    @Throws(ApiError::class)
    suspend fun fetchChannelDetail(channelId: String): MessagingChannel {
        val resp: ChannelDetailResponse = ApiClient.request(
            MessagingEndpoints.channelDetail(channelId)
        )
        // Only the channel is returned; any other fields of the detail response are dropped here.
        return resp.channel
    }

}
