package com.drarirel.app.services.repositories

import com.drarirel.app.models.Teammate
import com.drarirel.app.models.TeammatesResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiError
import com.drarirel.app.services.api.MessagingEndpoints

class MessagingRepository {

    /**
     * Propagates ApiError from the request unchanged; no retry or fallback, so callers must handle
     * failures.
     */
    @Throws(ApiError::class)
    suspend fun fetchTeammates(): List<Teammate> {
        val response = ApiClient.request<TeammatesResponse>(MessagingEndpoints.teammates)
        // Returns only the teammates list, dropping any other fields of the response.
        return response.teammates
    }
}
