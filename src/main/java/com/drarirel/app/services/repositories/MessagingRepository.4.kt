package com.drarirel.app.services.repositories

import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.MessagingEndpoints

object MessagingRepository {

    /**
     * Suspends until the request finishes; no result is returned to the caller.
     */
    suspend fun markRead(channelId: String) {
        ApiClient.requestVoid(MessagingEndpoints.markRead(channelId))
    }
}
