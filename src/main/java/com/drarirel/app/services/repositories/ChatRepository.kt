/*
 * Fetches chat history with a one-shot request and sends a chat message as a server-sent event
 * stream. fetchHistory goes through the shared ApiClient.httpClient, checks the status itself,
 * logs and records telemetry for each failure and turns every failure except cancellation into an
 * ApiError. sendMessage builds an equivalent request by hand and hands it to an SseClient that
 * sits on this class's own streaming client. Both methods build the URL from
 * AppConstants.apiBaseUrl and the endpoint path, call ApiClient.injectHeaders, then add query
 * parameters and a JSON body only when the endpoint has them.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.config.AppConstants
import com.drarirel.app.models.ChatHistoryResponse
import com.drarirel.app.models.ChatMessage
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.ApiError
import com.drarirel.app.services.api.ApiErrorResponse
import com.drarirel.app.services.api.ChatEndpoints
import com.drarirel.app.services.api.ChatStreamEvent
import com.drarirel.app.services.api.SseClient
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.MobileTelemetry
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

class ChatRepository {

    /**
     * A separate client so long-lived streaming replies get five-minute request and socket
     * timeouts (STREAM_TIMEOUT_MS) while connecting still fails after 30 seconds.
     */
    private val streamingClient = HttpClient(OkHttp) {
        install(HttpTimeout) {
            requestTimeoutMillis = AppConstants.STREAM_TIMEOUT_MS
            connectTimeoutMillis = AppConstants.REQUEST_TIMEOUT_MS
            socketTimeoutMillis = AppConstants.STREAM_TIMEOUT_MS
        }
        // ignoreUnknownKeys lets responses carry fields the models lack without failing to decode,
        // and isLenient accepts relaxed JSON syntax.
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
        // Every request made through this client starts from the API base URL and carries the
        // X-Client header, including the streamed sends.
        defaultRequest {
            url(AppConstants.apiBaseUrl)
            header("X-Client", AppConstants.MOBILE_CLIENT_HEADER)
        }
    }

    /**
     * The SseClient is built on streamingClient, so streamed replies get the long timeouts and not
     * the shared client's settings.
     */
    private val sseClient = SseClient(streamingClient)

    /**
     * Returns the history's messages on any 2xx status; otherwise throws ApiError.Unauthorized,
     * ServerError, DecodingError or NetworkError, while a CancellationException passes through
     * unwrapped.
     */
    suspend fun fetchHistory(): List<ChatMessage> {
        val endpoint = ChatEndpoints.history
        // Every duration logged or recorded below is measured from this timestamp.
        val requestStartedAt = System.currentTimeMillis()
        return try {
            ApiClient.logPetitionRequestBody(endpoint)
            val httpResponse: HttpResponse = ApiClient.httpClient.request {
                method = endpoint.method
                url {
                    takeFrom(AppConstants.apiBaseUrl)
                    // Dropping the leading slash keeps appendPathSegments from adding an empty
                    // segment, which would give a double slash after the base path.
                    appendPathSegments(endpoint.path.removePrefix("/"))
                }
                ApiClient.injectHeaders(this)
                endpoint.queryParams?.forEach { (key, value) -> parameter(key, value) }
                // The JSON content type is set only when there is a body to send.
                if (endpoint.body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(endpoint.body)
                }
            }
            // A 401 is handled before the success check so it gets its own log event, the
            // "unauthorized" telemetry category and the session handling below.
            if (httpResponse.status.value == 401) {
                // Reading the error body is best effort: any failure to read or parse it gives
                // null, and the thrown message falls back to a default.
                val responseBody = try {
                    ApiClient.jsonCodec.decodeFromString(
                        ApiErrorResponse.serializer(),
                        httpResponse.bodyAsText()
                    )
                } catch (_: Exception) {
                    null
                }
                MobileLog.w(
                    "ApiClient",
                    "http_unauthorized",
                    MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = 401,
                        durationMs = System.currentTimeMillis() - requestStartedAt,
                        requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                    ),
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    statusCode = 401,
                    requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                    durationMs = System.currentTimeMillis() - requestStartedAt,
                    failureCategory = "unauthorized",
                    errorCode = "http_401",
                )
                // With a session token held, the session is cleared and Unauthorized thrown; with
                // none, it becomes ServerError(401) with the server's error text or
                // "Authentication failed".
                if (ApiClient.tokenManager.sessionToken != null) {
                    ApiClient.tokenManager.clearSession()
                    // Errors thrown inside the try are ApiError, so the first catch below rethrows
                    // them unchanged instead of wrapping them as NetworkError.
                    throw ApiError.Unauthorized
                }
                throw ApiError.ServerError(401, responseBody?.error ?: "Authentication failed")
            }
            // isSuccess covers statuses 200 to 299.
            if (httpResponse.status.isSuccess()) {
                try {
                    MobileLog.i(
                        "ApiClient",
                        "http_success",
                        MobileLog.networkSummary(
                            route = endpoint.path,
                            method = endpoint.method.value,
                            status = httpResponse.status.value,
                            durationMs = System.currentTimeMillis() - requestStartedAt,
                            requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                        ),
                    )
                    // Any exception while decoding the body is logged as a decode failure and
                    // rethrown as DecodingError wrapping the cause.
                    httpResponse.body<ChatHistoryResponse>().messages
                } catch (e: Exception) {
                    MobileLog.e(
                        "ApiClient",
                        "http_decode_failure",
                        MobileLog.networkSummary(
                            route = endpoint.path,
                            method = endpoint.method.value,
                            status = httpResponse.status.value,
                            durationMs = System.currentTimeMillis() - requestStartedAt,
                            requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                            errorCode = MobileLog.errorCode(e),
                        ),
                        e,
                    )
                    MobileTelemetry.recordNetworkFailure(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        durationMs = System.currentTimeMillis() - requestStartedAt,
                        requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                        statusCode = httpResponse.status.value,
                        failureCategory = "decode_failure",
                        errorCode = MobileLog.errorCode(e),
                        throwable = e,
                    )
                    throw ApiError.DecodingError(e)
                }
            } else {
                // Covers every non-2xx status other than 401; for example a 503 whose body does
                // not parse ends as ServerError(503, "Request failed (503)").
                val responseBody = try {
                    ApiClient.jsonCodec.decodeFromString(
                        ApiErrorResponse.serializer(),
                        httpResponse.bodyAsText()
                    )
                } catch (_: Exception) {
                    null
                }
                MobileLog.w(
                    "ApiClient",
                    "http_failure",
                    MobileLog.networkSummary(
                        route = endpoint.path,
                        method = endpoint.method.value,
                        status = httpResponse.status.value,
                        durationMs = System.currentTimeMillis() - requestStartedAt,
                        requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                        errorCode = "http_${httpResponse.status.value}",
                    ),
                )
                MobileTelemetry.recordNetworkFailure(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    durationMs = System.currentTimeMillis() - requestStartedAt,
                    requestId = httpResponse.headers["X-Request-Id"] ?: httpResponse.headers["x-request-id"],
                    statusCode = httpResponse.status.value,
                    failureCategory = "http_failure",
                    errorCode = "http_${httpResponse.status.value}",
                )
                throw ApiError.ServerError(
                    httpResponse.status.value,
                    responseBody?.error ?: "Request failed (${httpResponse.status.value})",
                )
            }
        } catch (error: ApiError) {
            // This catch must stay before the general Exception catch, or the method's own
            // ApiErrors would be logged again and wrapped as NetworkError.
            throw error
        } catch (error: CancellationException) {
            // A cancelled caller is no network failure: the cancellation goes on as it came.
            throw error
        } catch (error: Exception) {
            // Reaching this point means no usable response arrived, such as a connection error or
            // timeout, so the log and telemetry carry no status or request id.
            MobileLog.e(
                "ApiClient",
                "http_network_failure",
                MobileLog.networkSummary(
                    route = endpoint.path,
                    method = endpoint.method.value,
                    durationMs = System.currentTimeMillis() - requestStartedAt,
                    errorCode = MobileLog.errorCode(error),
                ),
                error,
            )
            MobileTelemetry.recordNetworkFailure(
                route = endpoint.path,
                method = endpoint.method.value,
                durationMs = System.currentTimeMillis() - requestStartedAt,
                failureCategory = "network_failure",
                errorCode = MobileLog.errorCode(error),
                throwable = error,
            )
            // The original exception is kept as the cause of the NetworkError.
            throw ApiError.NetworkError(error)
        }
    }

    /**
     * Not a suspend function: it only builds the request and returns the Flow from
     * SseClient.stream, with the same URL, header, query and body steps as fetchHistory.
     */
    fun sendMessage(message: String): Flow<ChatStreamEvent> {
        val endpoint = ChatEndpoints.send(message)
        val builder = HttpRequestBuilder()
        builder.method = endpoint.method
        builder.url {
            takeFrom(AppConstants.apiBaseUrl)
            appendPathSegments(endpoint.path.removePrefix("/"))
        }
        ApiClient.injectHeaders(builder)
        // Query parameters are appended to the URL builder, so they travel in the query string
        // after the path set above.
        endpoint.queryParams?.forEach { (key, value) -> builder.url.parameters.append(key, value) }
        if (endpoint.body != null) {
            builder.contentType(ContentType.Application.Json)
            builder.setBody(endpoint.body)
        }
        // This method adds no status check, logging or telemetry of its own; whatever errors or
        // events the caller sees come from SseClient.stream.
        return sseClient.stream(builder)
    }
}
