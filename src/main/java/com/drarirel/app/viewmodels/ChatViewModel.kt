/*
 * Holds the chat screen's state (messages, input text, streaming and history-loading flags, error)
 * as Compose state. loadHistory fetches past messages, removes tool-use markers and derives tool
 * items and status pills. If history comes back empty, it sends one init request. sendMessage and
 * sendInitMessage each add an empty assistant placeholder and fill it in place from the
 * repository's event stream, matched by the placeholder's id. New sends are refused while
 * isStreaming is set, and the running job is kept in streamJob so cancelStreaming and
 * clearForCampaignSwitch can stop it. Tool payloads are turned from JSON into plain maps, lists
 * and primitives.
 */
package com.drarirel.app.viewmodels

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarirel.app.models.ChatMessage
import com.drarirel.app.models.ToolResult
import com.drarirel.app.models.toStatusPill
import com.drarirel.app.models.withDerivedStatusPills
import com.drarirel.app.models.withDerivedToolResultItems
import com.drarirel.app.services.api.ChatStreamEvent
import com.drarirel.app.services.repositories.ChatRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

class ChatViewModel : ViewModel() {
    /**
     * The list is replaced, never mutated, so each assignment is a new value that Compose can
     * observe; only this class can assign it.
     */
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var inputText by mutableStateOf("")
    var isStreaming by mutableStateOf(false)
        private set
    var isLoadingHistory by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    val quickActions = listOf(
        "Who should I call next?",
        "Show my progress",
        "Help me with a script",
        "Log a conversation",
    )

    private val chatRepo = ChatRepository()
    private var streamJob: Job? = null
    /**
     * Makes sure the init request goes out at most once until clearForCampaignSwitch resets it.
     */
    private var hasSentInit = false

    companion object {
        private const val TAG = "ChatVM"
    }

    fun loadHistory() {
        viewModelScope.launch {
            isLoadingHistory = true
            error = null
            try {
                val history = chatRepo.fetchHistory()
                // The regex removes each "\n[Used tool: …]" marker, so "Done\n[Used tool:
                // log_call]" becomes "Done" before tool items and pills are derived.
                messages = history.map { msg ->
                    val cleaned = msg.content
                        .replace(Regex("\\n\\[Used tool: [^\\]]+]"), "")
                    msg.copy(content = cleaned)
                        .withDerivedToolResultItems()
                        .withDerivedStatusPills()
                }
            } catch (e: Exception) {
                // A failed load is only logged, and error stays null, so the screen shows an empty
                // chat and the init request below is sent.
                messages = emptyList()
                Log.w(TAG, "History load failed: ${e.message}")
            }
            isLoadingHistory = false
            // Runs after the try/catch, so it covers both an empty history and a failed load.
            if (messages.isEmpty() && !hasSentInit) {
                hasSentInit = true
                sendInitMessage()
            }
        }
    }

    private fun sendInitMessage() {
        // An init arriving while a reply streams is dropped, and hasSentInit stays true, so it is
        // not retried.
        if (isStreaming) return

        // Create placeholder assistant message for streaming
        val assistantId = UUID.randomUUID().toString()
        // An empty assistant placeholder that the stream fills; createdAt stays null because no
        // timestamp is set here.
        val assistantMsg = ChatMessage(id = assistantId, role = "assistant", content = "", createdAt = null)
        messages = messages + assistantMsg

        isStreaming = true
        error = null

        streamJob = viewModelScope.launch {
            try {
                // The fixed "__INIT__" text is sent in place of user input, and no user message is
                // added to the list.
                chatRepo.sendMessage("__INIT__").collect { event ->
                    when (event) {
                        is ChatStreamEvent.Text -> {
                            // Each Text chunk is appended to the placeholder found by id, so
                            // chunks "Hel" then "lo" give "Hello"; other messages pass through
                            // unchanged.
                            messages = messages.map {
                                if (it.id == assistantId) it.copy(content = it.content + event.text)
                                else it
                            }
                        }
                        is ChatStreamEvent.ToolResult -> {
                            // An event with a blank id gets a random UUID, so the item still has a
                            // non-blank id.
                            val toolResult = ToolResult(
                                id = event.id.ifBlank { UUID.randomUUID().toString() },
                                name = event.name,
                                result = jsonObjectToMap(event.result),
                            )
                            messages = messages.map {
                                if (it.id == assistantId) {
                                    it.copy(
                                        toolResultItems = it.toolResultItems + toolResult,
                                        statusPills = it.statusPills + toolResult.toStatusPill(),
                                    )
                                } else it
                            }
                        }
                        is ChatStreamEvent.Error -> {
                            // An Error event only records its message; collection goes on and
                            // later events can still arrive.
                            error = event.message
                        }
                        is ChatStreamEvent.Done -> {}
                    }
                }
            } catch (e: Exception) {
                // A reply stopped with cancelStreaming is no error, and its cancelled job ends here,
                // leaving isStreaming to cancelStreaming.
                ensureActive()
                if (e !is CancellationException) error = e.message ?: "Unknown error"
            }
            // Runs after both normal completion and caught failures of a job not cancelled, so the
            // input unlocks again in either case.
            isStreaming = false
        }
    }

    /**
     * Cancels first, then clears, and resets hasSentInit so the next empty history sends init
     * again.
     */
    fun clearForCampaignSwitch() {
        cancelStreaming()
        messages = emptyList()
        error = null
        inputText = ""
        hasSentInit = false
    }

    fun sendMessage() {
        // Input that is blank after trimming, or input sent while a reply streams, is ignored and
        // stays in the field.
        val text = inputText.trim()
        if (text.isEmpty() || isStreaming) return

        // Add user message
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // UTC is set so the literal 'Z' in the pattern matches the zone the time is written in.
        iso.timeZone = TimeZone.getTimeZone("UTC")
        val userMsg = ChatMessage(id = UUID.randomUUID().toString(), role = "user", content = text, createdAt = iso.format(Date()))
        messages = messages + userMsg
        // The field is cleared as soon as the message is queued, before any reply arrives.
        inputText = ""

        // Create placeholder assistant message
        val assistantId = UUID.randomUUID().toString()
        val assistantMsg = ChatMessage(id = assistantId, role = "assistant", content = "", createdAt = null)
        messages = messages + assistantMsg

        isStreaming = true
        error = null

        // Handles events the same way as sendInitMessage, writing into this call's own placeholder
        // id.
        streamJob = viewModelScope.launch {
            try {
                chatRepo.sendMessage(text).collect { event ->
                    when (event) {
                        is ChatStreamEvent.Text -> {
                            messages = messages.map {
                                if (it.id == assistantId) it.copy(content = it.content + event.text)
                                else it
                            }
                        }
                        is ChatStreamEvent.ToolResult -> {
                            val toolResult = ToolResult(
                                id = event.id.ifBlank { UUID.randomUUID().toString() },
                                name = event.name,
                                result = jsonObjectToMap(event.result),
                            )
                            messages = messages.map {
                                if (it.id == assistantId) {
                                    it.copy(
                                        toolResultItems = it.toolResultItems + toolResult,
                                        statusPills = it.statusPills + toolResult.toStatusPill(),
                                    )
                                } else it
                            }
                        }
                        is ChatStreamEvent.Error -> {
                            error = event.message
                        }
                        is ChatStreamEvent.Done -> { /* Stream complete */ }
                    }
                }
            } catch (e: Exception) {
                // If the job was cancelled, ensureActive throws here and the lines below are
                // skipped, so isStreaming is left to cancelStreaming.
                ensureActive()
                if (e !is CancellationException) error = e.message ?: "Unknown error"
            }
            // Reached after normal completion or a caught failure, so the input unlocks in both
            // cases.
            isStreaming = false
        }
    }

    fun cancelStreaming() {
        // Cancellation is cooperative: the collector stops at its next suspension point, and the
        // placeholder keeps whatever text it already has.
        streamJob?.cancel()
        streamJob = null
        isStreaming = false
    }

    /**
     * If a reply is streaming, sendMessage returns early and the action text stays in the input
     * field.
     */
    fun sendQuickAction(action: String) { inputText = action; sendMessage() }

    private fun jsonObjectToMap(obj: JsonObject): Map<String, Any?> {
        return obj.mapValues { jsonElementToAny(it.value) }
    }

    /**
     * Works recursively through objects and arrays, keeping keys and order.
     */
    private fun jsonElementToAny(element: JsonElement): Any? {
        return when (element) {
            is JsonNull -> null
            is JsonPrimitive -> {
                // The order of tries sets the type: boolean first, then Int, Long and Double, so
                // 42 gives an Int, 3000000000 a Long and 1.5 a Double; anything else falls back to
                // the raw text.
                element.booleanOrNull ?: element.intOrNull ?: element.longOrNull
                    ?: element.doubleOrNull ?: element.content
            }
            is JsonObject -> element.mapValues { jsonElementToAny(it.value) }
            is JsonArray -> element.map { jsonElementToAny(it) }
        }
    }
}
