/*
 * Builds request descriptors for the canvassing API. Each function returns an ApiEndpoint with a
 * fixed path, the POST method, and a private serializable body built from its arguments. The body
 * classes mirror their functions' parameters field for field. record and reset both carry an
 * idempotency key plus client mutation metadata: id, sequence, device and creation time.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

object CanvassEndpoints {

    /**
     * When the caller omits them, the search radius defaults to 800 meters and the result limit to
     * 100.
     */
    fun households(
        lat: Double,
        lng: Double,
        radiusMeters: Int = 800,
        limit: Int = 100,
    ): ApiEndpoint = ApiEndpoint(
        path = "/api/canvass/households",
        method = HttpMethod.Post,
        body = HouseholdsBody(lat, lng, radiusMeters, limit),
    )

    /**
     * takeIf { it } turns false into null, so the body's realWorldMode is either true or null and
     * never false.
     */
    fun parseHandwriting(
        image: String,
        mimeType: String,
        households: List<Map<String, String>>,
        realWorldMode: Boolean = false,
    ): ApiEndpoint = ApiEndpoint(
        path = "/api/canvass/parse-handwriting",
        method = HttpMethod.Post,
        body = ParseHandwritingBody(image, mimeType, households, realWorldMode.takeIf { it }),
    )

    /**
     * RecordBody is built positionally, so its constructor order must match this argument order.
     * Swapping fields of the same type, such as lat and lng or any of the String fields, would
     * compile but send the values under the wrong names.
     */
    fun record(
        voterId: String,
        status: String,
        subStatus: String? = null,
        note: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        idempotencyKey: String,
        surveyResponses: Map<String, String>? = null,
        clientMutationId: String,
        clientSequence: Long,
        clientDeviceId: String,
        clientCreatedAtEpochMs: Long,
    ): ApiEndpoint = ApiEndpoint(
        path = "/api/canvass/record",
        method = HttpMethod.Post,
        body = RecordBody(
            voterId, status, subStatus, note, lat, lng, idempotencyKey,
            surveyResponses, clientMutationId, clientSequence, clientDeviceId, clientCreatedAtEpochMs,
        ),
    )

    /**
     * ResetBody is likewise built positionally; keep its field order in step with these
     * parameters.
     */
    fun reset(
        voterId: String,
        idempotencyKey: String,
        clientMutationId: String,
        clientSequence: Long,
        clientDeviceId: String,
        clientCreatedAtEpochMs: Long,
    ): ApiEndpoint = ApiEndpoint(
        path = "/api/canvass/reset",
        method = HttpMethod.Post,
        body = ResetBody(
            voterId, idempotencyKey, clientMutationId, clientSequence, clientDeviceId, clientCreatedAtEpochMs,
        ),
    )

    // --- DTO bodies ---

    @Serializable
    private data class HouseholdsBody(
        val lat: Double,
        val lng: Double,
        val radiusMeters: Int,
        val limit: Int,
    )

    /**
     * realWorldMode is nullable with a null default so it can hold the null that parseHandwriting
     * passes for false.
     */
    @Serializable
    private data class ParseHandwritingBody(
        val image: String,
        val mimeType: String,
        val households: List<Map<String, String>>,
        val realWorldMode: Boolean? = null,
    )

    @Serializable
    private data class RecordBody(
        val voterId: String,
        val status: String,
        val subStatus: String? = null,
        val note: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val idempotencyKey: String,
        val surveyResponses: Map<String, String>? = null,
        val clientMutationId: String,
        val clientSequence: Long,
        val clientDeviceId: String,
        val clientCreatedAtEpochMs: Long,
    )

    @Serializable
    private data class ResetBody(
        val voterId: String,
        val idempotencyKey: String,
        val clientMutationId: String,
        val clientSequence: Long,
        val clientDeviceId: String,
        val clientCreatedAtEpochMs: Long,
    )
}
