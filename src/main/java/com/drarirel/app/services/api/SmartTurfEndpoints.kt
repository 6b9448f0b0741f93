/*
 * Builds ApiEndpoint values (path, HTTP method, optional body) for the smart-turf backend routes,
 * without sending any request itself. The two GET builders give only a path and method. The three
 * POST builders wrap their arguments in a @Serializable Body class declared inside the function.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

// Smart Turf endpoints — mirrors api/smart-turf/* on the backend.
object SmartTurfEndpoints {

    fun availableEvents(): ApiEndpoint = ApiEndpoint(
        path = "/api/smart-turf/available-events",
        method = HttpMethod.Get
    )

    fun checkin(eventId: String, lat: Double? = null, lng: Double? = null): ApiEndpoint {
        // Declaring Body inside the function keeps each request's field set tied to its own
        // builder.
        @Serializable
        data class Body(
            val eventId: String,
            val lat: Double? = null,
            val lng: Double? = null
        )

        return ApiEndpoint(
            path = "/api/smart-turf/checkin",
            method = HttpMethod.Post,
            body = Body(eventId, lat, lng)
        )
    }

    /**
     * The session id is placed in the path rather than a body, so "abc" gives
     * /api/smart-turf/session/abc.
     */
    fun session(sessionId: String): ApiEndpoint = ApiEndpoint(
        path = "/api/smart-turf/session/$sessionId",
        method = HttpMethod.Get
    )

    /**
     * idempotencyKey is passed through unchanged, so the caller must create it.
     */
    fun knock(
        eventId: String,
        voterId: String,
        outcome: String,
        idempotencyKey: String,
        lat: Double? = null,
        lng: Double? = null,
        supportLevel: String? = null
    ): ApiEndpoint {
        @Serializable
        data class Body(
            val eventId: String,
            val voterId: String,
            val outcome: String,
            val idempotencyKey: String,
            val lat: Double? = null,
            val lng: Double? = null,
            val supportLevel: String? = null
        )

        return ApiEndpoint(
            path = "/api/smart-turf/knock",
            method = HttpMethod.Post,
            body = Body(eventId, voterId, outcome, idempotencyKey, lat, lng, supportLevel)
        )
    }

    /**
     * Unlike session(), this sends the id in the POST body, not the path.
     */
    fun keepAlive(sessionId: String): ApiEndpoint {
        @Serializable
        data class Body(
            val sessionId: String
        )

        return ApiEndpoint(
            path = "/api/smart-turf/keep-alive",
            method = HttpMethod.Post,
            body = Body(sessionId)
        )
    }
}
