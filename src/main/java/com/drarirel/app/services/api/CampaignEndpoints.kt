/*
 * Holds the campaign configuration endpoint, which uses ApiEndpoint's default method.
 */
package com.drarirel.app.services.api

object CampaignEndpoints {
    val config = ApiEndpoint("/api/campaign/config")
}
