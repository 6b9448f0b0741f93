package com.drarirel.app.viewmodels

import com.drarirel.app.config.AppConstants
import com.drarirel.app.models.MatchResult
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.util.MobileLog

/** Runs one nearby search, replacing the current results. */
internal suspend fun NearbyViewModel.performSearch(
    campaignState: String,
    query: String,
    existingPeople: List<PersonEntry>,
    existingMatches: List<MatchResult>,
) {
        MobileLog.i(
            "NearbyVM",
            "nearby_search_context",
            mapOf(
                "api_base_url" to AppConstants.apiBaseUrl,
                "campaign_id_hash" to MobileLog.hash(TokenManager.activeCampaignId),
                "session_token_present" to (TokenManager.sessionToken != null),
            ),
        )
        MobileLog.i(
            "NearbyVM",
            "nearby_search_started",
            mapOf("query_present" to true, "campaign_state_present" to campaignState.isNotBlank()),
        )

        // Earlier results, paging and selection are cleared before the request, so a failed search
        // leaves an empty list, not stale results.
        isLoading = true
        error = null
        voters = emptyList()
        preparedVoters = emptyList()
        offset = 0
        total = 0
        hasMore = false

        selectedVoter = null
        // Exactly five digits is treated as a zip; anything else, including a nine-digit zip, is
        // searched as an address.
        val isZip = query.matches(Regex("^\\d{5}$"))
        try {
            val response = if (isZip) {
                // Only one of address or zip is remembered, so later page loads repeat the same
                // kind of query.
                lastSearchAddress = null
                lastSearchZip = query
                repository.fetchNearby(zip = query, campaignId = campaignState)
            } else {
                lastSearchAddress = query
                lastSearchZip = null
                repository.fetchNearby(address = query, campaignId = campaignState)
            }
            voters = response.voters
            val outreachVoters = response.voters.filter { it.nearbyOutreach != null }
            MobileLog.i(
                "NearbyVM",
                "nearby_search_results_received",
                mapOf(
                    "returned_count" to response.voters.size,
                    "with_outreach_count" to outreachVoters.size,
                    "sample_versions" to outreachVoters.take(3).mapNotNull {
                        it.nearbyOutreach?.surveyVersion
                    }.joinToString(","),
                    "sample_outcomes" to outreachVoters.take(3).mapNotNull {
                        it.nearbyOutreach?.contactOutcome
                    }.joinToString(","),
                ),
            )
            // Remote outreach is merged before preparing the batch so prepared entries reflect it.
            mergeRemoteOutreach(response.voters)
            // Missing totals fall back to the returned count and hasMore to false, so paging stops
            // when the response gives no hint.
            total = response.total ?: response.voters.size
            hasMore = response.hasMore ?: false
            prepareBatch(response.voters, append = false, existingPeople, existingMatches)
            // Without a center from the response, center on the first voter that has coordinates.
            if (response.centerLat != null && response.centerLng != null) {
                centerLat = response.centerLat
                centerLng = response.centerLng
            } else {
                val coordinateVoter = response.voters.firstOrNull { it.lat != null && it.lng != null }
                centerLat = coordinateVoter?.lat
                centerLng = coordinateVoter?.lng
            }

            searchInfo = if (response.address != null) "Near \"${response.address}\""
            else if (response.zip != null) "Near zip ${response.zip}"
            else ""

            // An empty but successful response is shown as an error message rather than a blank
            // list.
            if (voters.isEmpty()) {
                error = "No voters found near that location"
            }
            MobileLog.i(
                "NearbyVM",
                "nearby_search_completed",
                mapOf(
                    "query_present" to true,
                    "total" to total,
                    "has_more" to hasMore,
                    "prepared_count" to preparedVoters.size,
                ),
            )
        } catch (e: Exception) {
            // A failure keeps the cleared state from above; only the message is set.
            error = e.message ?: "Search failed"
            MobileLog.e(
                "NearbyVM",
                "nearby_search_failed",
                mapOf(
                    "query_present" to true,
                    "failure_category" to "search_failed",
                    "error_code" to MobileLog.errorCode(e),
                ),
                e,
            )
        }
        // Reached on success and on any caught exception, so loading always ends unless the
        // coroutine is cancelled with a non-Exception throwable.
        isLoading = false
}
