/*
 * Describes one request as a path, a method that defaults to GET, an optional body and optional
 * query parameters.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod

data class ApiEndpoint(
    val path: String,
    val method: HttpMethod = HttpMethod.Get,
    val body: Any? = null,
    val queryParams: Map<String, String>? = null
)
