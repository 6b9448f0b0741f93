/*
 * Turns one HTTP request into a cold Flow of chat stream events. stream runs the request and turns
 * an HTML response or any non-200 status into a single Error event. Otherwise it reads the body
 * line by line and hands each "data: " payload to parsePayload. mapStatusError builds the
 * user-facing message for failed statuses, reading a short prefix of the body only for codes it
 * has no fixed text for.
 */
package com.drarirel.app.services.api

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * SSE streaming client using Ktor HttpStatement + bodyAsChannel for line-by-line reading.
 */
class SseClient(private val httpClient: HttpClient) {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Execute an HTTP request and stream SSE events.
     * @param requestBuilder The request to execute.
     */
    fun stream(requestBuilder: HttpRequestBuilder): Flow<ChatStreamEvent> = flow {
        HttpStatement(requestBuilder, httpClient).execute { response ->
            val contentType = response.contentType()?.toString().orEmpty()
            // An HTML body is treated as a sign-in page, not an event stream. This check runs
            // before the status check, so even a 200 HTML response ends with the session-expired
            // message.
            if (contentType.contains("text/html")) {
                emit(ChatStreamEvent.Error("Your session has expired. Please sign in again."))
                return@execute
            }

            // Any status other than 200, other 2xx codes included, emits exactly one Error and
            // ends the flow.
            if (response.status != HttpStatusCode.OK) {
                emit(ChatStreamEvent.Error(mapStatusError(response)))
                return@execute
            }

            val channel = response.bodyAsChannel()
            // Reading stops on coroutine cancellation, on a closed channel, or when readUTF8Line
            // returns null at end of input.
            while (currentCoroutineContext().isActive && !channel.isClosedForRead) {
                val line = channel.readUTF8Line() ?: break
                // Lines without the exact "data: " prefix are skipped. This covers event names,
                // comments, blank separators and "data:" with no space.
                if (!line.startsWith("data: ")) continue
                val payload = line.removePrefix("data: ")
                // The [DONE] sentinel emits Done and stops reading. A stream that closes without
                // it emits no Done at all.
                if (payload == "[DONE]") {
                    emit(ChatStreamEvent.Done)
                    break
                }
                // Payloads that yield null are dropped without notice. An error-type event is
                // emitted and then ends the stream.
                parsePayload(payload)?.let { event ->
                    emit(event)
                    if (event is ChatStreamEvent.Error) return@execute
                }
            }
        }
    }

    /**
     * Returns null for text that isn't a JSON object, for a missing or unknown type, and for a
     * text event without text. Missing tool_result fields fall back to empty strings and an empty
     * object.
     */
    private fun parsePayload(payload: String): ChatStreamEvent? {
        val obj = try {
            json.parseToJsonElement(payload).jsonObject
        } catch (_: Exception) {
            return null
        }
        return when (obj["type"]?.jsonPrimitive?.content) {
            "text" -> {
                val text = obj["text"]?.jsonPrimitive?.content ?: return null
                ChatStreamEvent.Text(text)
            }
            "tool_result" -> {
                val id = obj["id"]?.jsonPrimitive?.content ?: ""
                val name = obj["name"]?.jsonPrimitive?.content ?: ""
                val result = obj["result"]?.jsonObject ?: JsonObject(emptyMap())
                ChatStreamEvent.ToolResult(id, name, result)
            }
            "error" -> {
                val message = obj["message"]?.jsonPrimitive?.content ?: "Unknown error"
                ChatStreamEvent.Error(message)
            }
            else -> null
        }
    }

    /**
     * 401, 403, 429 and 503 get fixed messages and their body is never read.
     */
    private suspend fun mapStatusError(response: HttpResponse): String {
        return when (response.status.value) {
            401, 403 -> "Your session has expired. Please sign in again."
            429 -> "Too many messages. Please wait a moment and try again."
            503 -> "AI features are temporarily unavailable. Please try again later."
            else -> {
                try {
                    val body = buildString {
                        val channel = response.bodyAsChannel()
                        // Length is checked before each append, so the result can pass 500
                        // characters by up to one line. Lines are joined without newlines, so JSON
                        // spread over several lines still parses.
                        while (!channel.isClosedForRead && length < 500) {
                            val line = channel.readUTF8Line() ?: break
                            append(line)
                        }
                    }
                    // A blank body, a read or parse failure, or a missing "error" key all fall
                    // through to the generic text, for example "Request failed (500)".
                    if (body.isNotBlank()) {
                        val parsed = json.parseToJsonElement(body)
                        parsed.jsonObject["error"]?.jsonPrimitive?.content
                    } else null
                } catch (_: Exception) {
                    null
                } ?: "Request failed (${response.status.value})"
            }
        }
    }
}
