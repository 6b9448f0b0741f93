/*
 * Builds descriptors for contact calls, each pairing a path with an HTTP method and, where needed,
 * a serializable body or query parameters. Only values are built here; nothing is sent.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod

/** Endpoint descriptors for contact operations. */
object ContactEndpoints {

    val list = ApiEndpoint(path = "/api/contacts")

    fun create(body: CreateContactBody) = ApiEndpoint(
        path = "/api/contacts",
        method = HttpMethod.Post,
        body = body,
    )

    fun updateAction(contactId: String, action: UpdateActionBody) = ApiEndpoint(
        path = "/api/contacts/$contactId/action",
        method = HttpMethod.Put,
        body = action,
    )

    /**
     * Uses the same path as confirmMatch and passes no method, leaving ApiEndpoint's default.
     */
    fun getMatch(contactId: String) = ApiEndpoint(path = "/api/contacts/$contactId/match")

    fun confirmMatch(contactId: String, body: ConfirmMatchBody) = ApiEndpoint(
        path = "/api/contacts/$contactId/match",
        method = HttpMethod.Put,
        body = body,
    )

    /**
     * Unlike the other per-contact calls, the id goes in the query string on the collection path.
     */
    fun delete(contactId: String) = ApiEndpoint(
        path = "/api/contacts",
        method = HttpMethod.Delete,
        queryParams = mapOf("contactId" to contactId),
    )
}
