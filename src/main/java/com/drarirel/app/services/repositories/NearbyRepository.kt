/*
 * Wraps ApiClient requests for nearby matches and their outreach records. fetchNearby turns the
 * offset into a page index and asks radiusDegreesForPage for a radius, so each later page searches
 * a wider area; the two outreach methods return only the outreach field of their responses.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.models.NearbyResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.MatchEndpoints
import com.drarirel.app.util.NearbyOutreachRecord

/** Nearby matches and outreach persistence. */
class NearbyRepository {

    suspend fun fetchNearby(
        address: String? = null,
        zip: String? = null,
        state: String,
        limit: Int = 50,
        offset: Int = 0,
    ): NearbyResponse {
        // Page index derives from offset so each successive load-more uses a wider
        // search radius.
        val page = if (limit > 0) offset / limit else 0
        // With limit 50 and offset 100 the page is 2, giving 0.08 degrees; a limit of zero or
        // below always uses page 0.
        return ApiClient.request<NearbyResponse>(
            MatchEndpoints.nearby(
                address = address,
                zip = zip,
                state = state,
                limit = limit,
                offset = offset,
                radiusDegrees = radiusDegreesForPage(page),
            ),
        )
    }

    /**
     * Page 5 gives 0.64 and page 6 would give 1.28, so it caps at 1.0; negative pages count as 0.
     */
    companion object {
        /**
         * Doubles the search radius each page, starting at 0.02 degrees and
         * capped at 1.0 degree.
         */
        internal fun radiusDegreesForPage(page: Int): Double =
            (0.02 * Math.pow(2.0, page.coerceAtLeast(0).toDouble())).coerceAtMost(1.0)
    }

    suspend fun saveNearbyOutreach(body: MatchEndpoints.NearbyOutreachBody): NearbyOutreachRecord {
        val response = ApiClient.request<NearbyOutreachSaveResponse>(
            MatchEndpoints.saveNearbyOutreach(body),
        )
        return response.outreach
    }

    suspend fun fetchOutreach(nearbyIds: List<String>): List<NearbyOutreachRecord> {
        // An empty list returns at once without any request.
        if (nearbyIds.isEmpty()) return emptyList()
        val response = ApiClient.request<NearbyOutreachFetchResponse>(
            MatchEndpoints.fetchNearbyOutreach(nearbyIds),
        )
        return response.outreach
    }
}
