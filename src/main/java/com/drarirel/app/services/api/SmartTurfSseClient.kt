/*
 * Turns a session's server-sent event stream into a cold Flow of SmartTurfStreamEvent values. Each
 * collection opens a new GET request, reads the body line by line, and passes each data payload to
 * parsePayload, which maps its type field to an event or drops it. A non-OK status, or a failure
 * inside the stream, ends the flow with a Finished event carrying a message.
 */
package com.drarirel.app.services.api

import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readUTF8Line
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Streams Smart Turf session SSE events. Reads the response line by line via a
 * streaming execute, parsing each "data: " line into an event.
 */
class SmartTurfSseClient(private val apiClient: ApiClient) {

    private val json = Json { ignoreUnknownKeys = true }

    fun stream(sessionId: String): Flow<SmartTurfStreamEvent> = flow {
        val endpoint = ApiEndpoint("/api/smart-turf/session/$sessionId/events", HttpMethod.Get)
        val request = apiClient.streamingRequest(endpoint)
        request.execute { response ->
            if (response.status != HttpStatusCode.OK) {
                // A non-OK response yields one Finished event with the status code, such as "SSE
                // returned 404", and the body is never read.
                emit(SmartTurfStreamEvent.Finished("SSE returned ${response.status.value}"))
                return@execute
            }
            val channel = response.bodyAsChannel()
            while (coroutineContext.isActive && !channel.isClosedForRead) {
                // readUTF8Line returns null at end of input, which ends the loop even if the
                // channel has not yet reported closed.
                val line = channel.readUTF8Line() ?: break
                // Only lines starting with "data: ", space included, are read; blank lines,
                // comments and other field lines are skipped, and each data line is parsed on its
                // own.
                if (line.startsWith("data: ")) {
                    val payload = line.removePrefix("data: ")
                    parsePayload(payload)?.let { emit(it) }
                }
            }
        }
    }.catch { e ->
        // Only the stream's own failures end here; a cancelled collector, or one that throws
        // while handling an event, stops the flow with its own exception. The message may be null.
        emit(SmartTurfStreamEvent.Finished(e.message))
    }

    private fun parsePayload(payload: String): SmartTurfStreamEvent? {
        val obj = try {
            json.parseToJsonElement(payload).jsonObject
        } catch (e: Exception) {
            // Malformed JSON or a payload that is not an object is skipped, so the stream keeps
            // going.
            return null
        }
        // A missing type, or one not matched below, returns null and the event is dropped.
        val type = obj["type"]?.jsonPrimitive?.content ?: return null
        return when (type) {
            "connected" -> SmartTurfStreamEvent.Connected
            "assignment_updated" -> SmartTurfStreamEvent.AssignmentUpdated(
                reason = obj["reason"]?.jsonPrimitive?.content,
            )
            "doors_added" -> SmartTurfStreamEvent.DoorsAdded(
                voterIds = obj.stringList("voterIds"),
                sourceClusterIds = obj.stringList("sourceClusterIds"),
            )
            "reassigned" -> SmartTurfStreamEvent.Reassigned(
                reason = obj["reason"]?.jsonPrimitive?.content,
            )
            "doors_removed" -> SmartTurfStreamEvent.DoorsRemoved(
                voterIds = obj.stringList("voterIds"),
                reason = obj["reason"]?.jsonPrimitive?.content,
            )
            else -> null
        }
    }

    /**
     * A missing key gives an empty list, while a value that is not an array throws, which ends the
     * stream through catch.
     */
    private fun JsonObject.stringList(key: String): List<String> =
        this[key]?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.content }
            ?: emptyList()
}
