package com.drarirel.app.services.repositories

import com.drarirel.app.models.CampaignConfig
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.CampaignEndpoints

/** The configuration of the campaign in X-Campaign-Id (the active one). */
class CampaignRepository {
    /**
     * There is no campaign parameter; the active campaign comes from the X-Campaign-Id header.
     */
    suspend fun fetchConfig(): CampaignConfig = ApiClient.request(CampaignEndpoints.config)
}
