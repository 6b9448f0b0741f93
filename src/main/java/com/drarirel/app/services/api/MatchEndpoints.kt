/*
 * Builds ApiEndpoint descriptions for the match and nearby calls. Each function pairs a path with
 * either a request body or query parameters, and callers pass the result on to be sent. The object
 * holds no state.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

object MatchEndpoints {

    /**
     * The caller's MatchRequestBody is passed through unchanged as the POST body.
     */
    fun match(body: MatchRequestBody) =
        ApiEndpoint(path = "/api/match", method = HttpMethod.Post, body = body)

    /**
     * Private, so it can only be built through nearby(), which copies every argument into it one
     * to one.
     */
    @Serializable
    private data class NearbyBody(
        val address: String? = null,
        val zip: String? = null,
        val state: String,
        val limit: Int,
        val offset: Int,
        val radiusDegrees: Double? = null
    )

    /**
     * Paging uses limit and offset, so with the default limit of 50 the second page is requested
     * with offset 50.
     */
    fun nearby(
        address: String? = null,
        zip: String? = null,
        state: String,
        limit: Int = 50,
        offset: Int = 0,
        radiusDegrees: Double? = null
    ) =
        ApiEndpoint(
            path = "/api/nearby",
            method = HttpMethod.Post,
            body = NearbyBody(
                address = address,
                zip = zip,
                state = state,
                limit = limit,
                offset = offset,
                radiusDegrees = radiusDegrees
            )
        )

    // All fields after nearbyId are optional.
    @Serializable
    data class NearbyOutreachBody(
        val nearbyId: String,
        val contacted: Boolean = true,
        val outreachMethod: String? = null,
        val contactOutcome: String? = null,
        val notes: String? = null,
        val volunteerInterest: String? = null,
        val surveyResponses: Map<String, String>? = null,
        val followUpDate: String? = null,
        val surveyVersion: String? = null,
        val clientUpdatedAt: Long? = null,
        val contactId: String? = null
    )

    /**
     * Shares its path with fetchNearbyOutreach but posts a body, and contacted is true unless the
     * caller sets it to false.
     */
    fun saveNearbyOutreach(body: NearbyOutreachBody) =
        ApiEndpoint(path = "/api/nearby/outreach", method = HttpMethod.Post, body = body)

    // Sends at most the first 200 ids, comma-joined into one query parameter.
    fun fetchNearbyOutreach(ids: List<String>) =
        ApiEndpoint(
            path = "/api/nearby/outreach",
            queryParams = mapOf("ids" to ids.take(200).joinToString(","))
        )
}
