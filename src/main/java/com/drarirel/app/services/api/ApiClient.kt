/*
 * Sends API calls through one shared Ktor client on OkHttp, which sets the JSON codec, timeouts,
 * base URL and client header once. request and requestVoid share a path: log a scrubbed petition
 * body if one matches, build the call from an ApiEndpoint with headers read from TokenManager at
 * build time, then sort the result into success, 401, other HTTP failure or thrown exception. Each
 * outcome gets a log event, and each failure also gets a telemetry record. Apart from
 * cancellation, failures leave as ApiError, and a 401 while a session token is held clears that
 * session. streamingRequest only prepares a call and leaves running it to the caller.
 */
package com.drarirel.app.services.api

import com.drarirel.app.config.AppConstants
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.MobileTelemetry
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.path
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * Low-level HTTP client built on Ktor.
 */
object ApiClient {
    @PublishedApi
    internal val jsonCodec: Json = Json {
        // Response fields with no matching property are skipped, so extra server fields do not
        // fail decoding.
        ignoreUnknownKeys = true
        // Lenient parsing also accepts input that is not strict JSON, such as unquoted string
        // values.
        isLenient = true
        // Null properties are left out when encoding, and a missing nullable property decodes as
        // null.
        explicitNulls = false
    }

    /**
     * Created once when the object is first used and shared by every call, so these settings apply
     * to all requests.
     */
    val httpClient: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(jsonCodec)
        }
        install(HttpTimeout) {
            // Connecting and the whole request share one limit, while the gap between socket reads
            // has its own; streamingRequest overrides only the request limit.
            requestTimeoutMillis = AppConstants.REQUEST_TIMEOUT_MS
            connectTimeoutMillis = AppConstants.REQUEST_TIMEOUT_MS
            socketTimeoutMillis = AppConstants.RESOURCE_TIMEOUT_MS
        }
        // Each request, streaming ones included, gets this base URL and the X-Client header unless
        // the request sets its own.
        defaultRequest {
            url(AppConstants.apiBaseUrl)
            header("X-Client", AppConstants.MOBILE_CLIENT_HEADER)
        }
        engine {
            config {
                // Redirects are followed inside OkHttp, so the status checked below is that of the
                // final response.
                followRedirects(true)
            }
        }
    }

    @PublishedApi
    internal val tokenManager: TokenManager
        get() = TokenManager

    /** Make an API request and return the decoded response. */
    suspend inline fun <reified T> request(endpoint: ApiEndpoint): T {
        // Each log and telemetry call below takes its own difference from this start time, so two
        // records for one call can differ by a few milliseconds.
        val startedAt = System.currentTimeMillis()
        try {
            // Runs before sending, so a matching petition body is logged even when the request
            // then fails.
            logPetitionRequestBody(endpoint)
            val response = httpClient.request {
                method = endpoint.method
                url { path(endpoint.path) }
                // Tokens and campaign id are read at this moment, so the request carries whatever
                // TokenManager holds when it is built.
                injectHeaders(this)
                endpoint.queryParams?.forEach { (key, value) ->
                    parameter(key, value)
                }
                // The JSON content type is set only with a body, and ContentNegotiation encodes
                // that body with jsonCodec; a call without a body sends neither.
                endpoint.body?.let { body ->
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }

            val statusCode = response.status.value
            // Null when the server sends no request id; it is then passed on as null to the log
            // and telemetry calls.
            val requestId = response.headers["X-Request-Id"] ?: response.headers["x-request-id"]

            // This check has to come before the general isSuccess check, because a 401 would
            // otherwise land in that branch and never clear the session.
            if (statusCode == 401) {
                // Reading the error body is best effort: text that is not a valid
                // ApiErrorResponse, or a failed read, gives null and the fallback message below.
                val error = try {
                    jsonCodec.decodeFromString<ApiErrorResponse>(response.bodyAsText())
                } catch (_: Exception) {
                    null
                }
                MobileLog.w(
                    tag = "ApiClient",
                    event = "http_unauthorized",
                    fields = MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = statusCode,
                        durationMs = System.currentTimeMillis() - startedAt,
                        requestId = requestId,
                    ),
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    statusCode = statusCode,
                    requestId = requestId,
                    durationMs = System.currentTimeMillis() - startedAt,
                    failureCategory = "unauthorized",
                    errorCode = "http_401",
                )
                // With a session held, the session is cleared and Unauthorized is thrown without
                // the server's message. With no session, for example on a failed sign-in, the
                // caller gets ServerError(401, ...) carrying the server's text or "Authentication
                // failed".
                if (tokenManager.sessionToken != null) {
                    tokenManager.clearSession()
                    throw ApiError.Unauthorized
                }
                throw ApiError.ServerError(401, error?.error ?: "Authentication failed")
            }

            // Covers every status outside 2xx apart from 401. A 503 whose body does not decode as
            // ApiErrorResponse gives ServerError(503, "Request failed (503)").
            if (!response.status.isSuccess()) {
                val error = try {
                    jsonCodec.decodeFromString<ApiErrorResponse>(response.bodyAsText())
                } catch (_: Exception) {
                    null
                }
                MobileLog.w(
                    tag = "ApiClient",
                    event = "http_failure",
                    fields = MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = statusCode,
                        durationMs = System.currentTimeMillis() - startedAt,
                        requestId = requestId,
                        errorCode = "http_$statusCode",
                    ),
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    statusCode = statusCode,
                    requestId = requestId,
                    durationMs = System.currentTimeMillis() - startedAt,
                    failureCategory = "http_failure",
                    errorCode = "http_$statusCode",
                )
                throw ApiError.ServerError(statusCode, error?.error ?: "Request failed ($statusCode)")
            }

            MobileLog.i(
                tag = "ApiClient",
                event = "http_success",
                fields = MobileLog.networkSummary(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    status = statusCode,
                    durationMs = System.currentTimeMillis() - startedAt,
                    requestId = requestId,
                ),
            )
            // The HTTP exchange succeeded, so a body that cannot be turned into T is logged with
            // its status and request id and rethrown as DecodingError with the cause kept. That
            // error then leaves through the ApiError clause below.
            return try {
                response.body<T>()
            } catch (error: Exception) {
                MobileLog.e(
                    tag = "ApiClient",
                    event = "http_decode_failure",
                    fields = MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = statusCode,
                        durationMs = System.currentTimeMillis() - startedAt,
                        requestId = requestId,
                        errorCode = MobileLog.errorCode(error),
                    ),
                    throwable = error,
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    statusCode = statusCode,
                    requestId = requestId,
                    durationMs = System.currentTimeMillis() - startedAt,
                    failureCategory = "decode_failure",
                    errorCode = MobileLog.errorCode(error),
                    throwable = error,
                )
                throw ApiError.DecodingError(error)
            }
        } catch (error: ApiError) {
            // ApiErrors thrown above pass out unchanged instead of being wrapped again as
            // NetworkError by the last clause, so this clause must stay ahead of it. The
            // cancellation clause must stay ahead too, because CancellationException is itself an
            // Exception.
            throw error
        } catch (error: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on as it came.
            throw error
        } catch (error: Exception) {
            // Reached when no classified response was produced, for example on a connect failure
            // or timeout, so no status or request id is logged.
            MobileLog.e(
                tag = "ApiClient",
                event = "http_network_failure",
                fields = MobileLog.networkSummary(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    durationMs = System.currentTimeMillis() - startedAt,
                    errorCode = MobileLog.errorCode(error),
                ),
                throwable = error,
            )
            MobileTelemetry.recordNetworkFailure(
                route = endpoint.path,
                method = endpoint.method.value,
                durationMs = System.currentTimeMillis() - startedAt,
                failureCategory = "network_failure",
                errorCode = MobileLog.errorCode(error),
                throwable = error,
            )
            // The original exception is kept as the cause so callers can still inspect it.
            throw ApiError.NetworkError(error)
        }
    }

    /** Make an API request that returns no data. */
    suspend fun requestVoid(endpoint: ApiEndpoint) {
        // Follows the same steps and error rules as request but never reads a success body, so any
        // content sent with a 2xx is ignored.
        val startedAt = System.currentTimeMillis()
        try {
            logPetitionRequestBody(endpoint)
            val response = httpClient.request {
                method = endpoint.method
                url { path(endpoint.path) }
                injectHeaders(this)
                endpoint.queryParams?.forEach { (key, value) ->
                    parameter(key, value)
                }
                endpoint.body?.let { body ->
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }

            val statusCode = response.status.value
            val requestId = response.headers["X-Request-Id"] ?: response.headers["x-request-id"]

            // Same session rules as in request; this log event also carries the http_401 error
            // code.
            if (statusCode == 401) {
                val error = try {
                    jsonCodec.decodeFromString<ApiErrorResponse>(response.bodyAsText())
                } catch (_: Exception) {
                    null
                }
                MobileLog.w(
                    tag = "ApiClient",
                    event = "http_unauthorized",
                    fields = MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = statusCode,
                        durationMs = System.currentTimeMillis() - startedAt,
                        requestId = requestId,
                        errorCode = "http_401",
                    ),
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    statusCode = statusCode,
                    requestId = requestId,
                    durationMs = System.currentTimeMillis() - startedAt,
                    failureCategory = "unauthorized",
                    errorCode = "http_401",
                )
                if (tokenManager.sessionToken != null) {
                    tokenManager.clearSession()
                    throw ApiError.Unauthorized
                }
                throw ApiError.ServerError(401, error?.error ?: "Authentication failed")
            }

            if (!response.status.isSuccess()) {
                val error = try {
                    jsonCodec.decodeFromString<ApiErrorResponse>(response.bodyAsText())
                } catch (_: Exception) {
                    null
                }
                MobileLog.w(
                    tag = "ApiClient",
                    event = "http_failure",
                    fields = MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = statusCode,
                        durationMs = System.currentTimeMillis() - startedAt,
                        requestId = requestId,
                        errorCode = "http_$statusCode",
                    ),
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    statusCode = statusCode,
                    requestId = requestId,
                    durationMs = System.currentTimeMillis() - startedAt,
                    failureCategory = "http_failure",
                    errorCode = "http_$statusCode",
                )
                throw ApiError.ServerError(statusCode, error?.error ?: "Request failed ($statusCode)")
            }

            MobileLog.i(
                tag = "ApiClient",
                event = "http_success",
                fields = MobileLog.networkSummary(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    status = statusCode,
                    durationMs = System.currentTimeMillis() - startedAt,
                    requestId = requestId,
                ),
            )
        } catch (error: ApiError) {
            throw error
        } catch (error: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on as it came.
            throw error
        } catch (error: Exception) {
            MobileLog.e(
                tag = "ApiClient",
                event = "http_network_failure",
                fields = MobileLog.networkSummary(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    durationMs = System.currentTimeMillis() - startedAt,
                    errorCode = MobileLog.errorCode(error),
                ),
                throwable = error,
            )
            MobileTelemetry.recordNetworkFailure(
                route = endpoint.path,
                method = endpoint.method.value,
                durationMs = System.currentTimeMillis() - startedAt,
                failureCategory = "network_failure",
                errorCode = MobileLog.errorCode(error),
                throwable = error,
            )
            throw ApiError.NetworkError(error)
        }
    }

    /** Make an API request and return the raw HttpStatement for streaming. */
    suspend fun streamingRequest(endpoint: ApiEndpoint): HttpStatement {
        // prepareRequest builds the call without sending it. The caller runs it and gets the raw
        // response whatever its status: there is no 401 session clearing, no logging or telemetry
        // and no ApiError wrapping. Headers are fixed now, so a token set between preparing and
        // running is not sent.
        return httpClient.prepareRequest {
            method = endpoint.method
            url { path(endpoint.path) }
            // A stream stays open for as long as it is read, beyond the client's 30 s request timeout.
            timeout { requestTimeoutMillis = AppConstants.STREAM_TIMEOUT_MS }
            injectHeaders(this)
            endpoint.queryParams?.forEach { (key, value) ->
                parameter(key, value)
            }
            endpoint.body?.let { body ->
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    /**
     * Each header is added only when its value is present. Authorization and X-2FA-Token can both
     * be sent on one request, each with a Bearer prefix.
     */
    fun injectHeaders(builder: HttpRequestBuilder) {
        // An empty password sends no staging header at all.
        if (AppConstants.stagingAccessPassword.isNotEmpty()) {
            builder.header("X-Staging-Access", AppConstants.stagingAccessPassword)
        }
        tokenManager.sessionToken?.let {
            builder.header("Authorization", "Bearer $it")
        }
        tokenManager.activeCampaignId?.let {
            builder.header("X-Campaign-Id", it)
        }
        tokenManager.pendingToken?.let {
            builder.header("X-2FA-Token", "Bearer $it")
        }
    }

    /**
     * Logs only a POST to exactly "/api/admin/petitions". Any other method or path, or a body that
     * is not a CreatePetitionBody, returns without logging.
     */
    fun logPetitionRequestBody(endpoint: ApiEndpoint) {
        if (endpoint.method != HttpMethod.Post || endpoint.path != "/api/admin/petitions") {
            return
        }

        val body = endpoint.body as? CreatePetitionBody ?: return
        val scrubbedJson = buildScrubbedPetitionPayload(body)

        // Logged at info level as one JSON string encoded with the shared codec, so nulls are left
        // out here as well.
        MobileLog.i(
            tag = "ApiClient",
            event = "petition_request_body",
            fields = mapOf(
                "route" to endpoint.path,
                "method" to endpoint.method.value,
                "scrubbed_json" to jsonCodec.encodeToString(JsonObject.serializer(), scrubbedJson),
            ),
        )
    }

    /** Petition payload with the image replaced by its length and a short preview. */
    fun buildScrubbedPetitionPayload(body: CreatePetitionBody): JsonObject {
        // Optional fields are added only when non-null, so a missing key means null. firstName and
        // lastName are always written, and signatures is always an array, empty for a petition
        // with no signatures.
        return buildJsonObject {
            body.petitionerName?.let { put("petitionerName", JsonPrimitive(it)) }
            putJsonArray("signatures") {
                body.signatures.forEach { signature ->
                    add(
                        buildJsonObject {
                            signature.lineNumber?.let { put("lineNumber", JsonPrimitive(it)) }
                            put("firstName", JsonPrimitive(signature.firstName))
                            put("lastName", JsonPrimitive(signature.lastName))
                            signature.address?.let { put("address", JsonPrimitive(it)) }
                            signature.city?.let { put("city", JsonPrimitive(it)) }
                            signature.zip?.let { put("zip", JsonPrimitive(it)) }
                            signature.dateSigned?.let { put("dateSigned", JsonPrimitive(it)) }
                        },
                    )
                }
            }
            // The image string is never logged whole. A 10,000-character image becomes imageLength
            // 10000 plus its first 32 characters, an image of 20 characters is previewed in full,
            // and a null image adds neither key.
            body.image?.let { imageData ->
                put("imageLength", JsonPrimitive(imageData.length))
                put("imagePreview", JsonPrimitive(imageData.take(32)))
            }
        }
    }
}
