/*
 * Turns a chat message's raw JSON tool results into typed ToolResult entries, and those into
 * status pills. withDerivedToolResultItems and withDerivedStatusPills fill their lists only when
 * those lists are empty, and both rely on parseToolResultItems. Result payloads become plain
 * Kotlin maps through the recursive JSON converters. Each pill's style string comes from matching
 * the tool's chip color against a fixed set.
 */
package com.drarirel.app.models

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun ToolResult.toStatusPill(): AiCoachStatusPill {
    return AiCoachStatusPill(
        id = id,
        type = name,
        label = label,
        icon = icon,
        statusStyle = chipColor.toStatusStyle(),
    )
}

/**
 * Parses only when no items exist yet, and the copy keeps every other field of the message.
 */
fun ChatMessage.withDerivedToolResultItems(): ChatMessage {
    if (toolResultItems.isNotEmpty()) return this
    return copy(toolResultItems = parseToolResultItems(toolResults))
}

/**
 * Prefers items already derived and otherwise parses afresh, so fallback ids here can differ from
 * those made by a separate withDerivedToolResultItems call.
 */
fun ChatMessage.withDerivedStatusPills(): ChatMessage {
    if (statusPills.isNotEmpty()) return this

    val items = if (toolResultItems.isNotEmpty()) {
        toolResultItems
    } else {
        parseToolResultItems(toolResults)
    }

    return copy(statusPills = items.map { item -> item.toStatusPill() })
}

/**
 * Accepts an array, an object holding an array under "items", or a single tool object:
 * {"name":"x"} yields one item, and any other element yields an empty list.
 */
private fun parseToolResultItems(toolResults: JsonElement): List<ToolResult> {
    val items = when (toolResults) {
        is JsonArray -> toolResults
        is JsonObject -> {
            val nestedItems = toolResults["items"]
            if (nestedItems != null) {
                nestedItems.jsonArray
            } else {
                JsonArray(listOf(toolResults))
            }
        }
        else -> return emptyList()
    }

    return items.mapNotNull { item ->
        val toolObject = item as? JsonObject ?: return@mapNotNull null
        // Entries with neither a name nor a toolName value are dropped.
        val name = toolObject["name"]?.jsonPrimitive?.contentOrNull ?: toolObject["toolName"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        ToolResult(
            id = toolObject["id"]?.jsonPrimitive?.contentOrNull ?: UUID.randomUUID().toString(),
            name = name,
            result = (toolObject["result"] as? JsonObject)?.jsonObjectToMap() ?: emptyMap(),
        )
    }
}

/**
 * Compares exact ARGB values, so a color that differs in alpha or shade falls through to
 * "neutral".
 */
private fun Color.toStatusStyle(): String {
    val color = toArgb()
    return when {
        color == Color(0xFF2196F3L).toArgb() -> "info"
        color == Color(0xFF10B981L).toArgb() -> "success"
        color == Color(0xFFFF9800L).toArgb() -> "warning"
        color == Color(0xFF7C3AEDL).toArgb() -> "accent"
        color == Color(0xFF4CAF50L).toArgb() -> "success"
        color == Color(0xFFEF4444L).toArgb() -> "danger"
        color == Color.White.copy(alpha = 0.60f).toArgb() -> "neutral"
        else -> "neutral"
    }
}

private fun JsonObject.jsonObjectToMap(): Map<String, Any?> =
    entries.associate { (key, value) -> key to value.jsonElementToAny() }

/**
 * An unquoted number takes the first type that fits: 5 gives Int, 3000000000 gives Long and 1.5
 * gives Double.
 */
private fun JsonElement.jsonElementToAny(): Any? = when (this) {
    JsonNull -> null
    // A quoted value stays a string, so "15201" keeps its text.
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: intOrNull ?: longOrNull ?: doubleOrNull ?: content
    is JsonObject -> entries.associate { (key, value) -> key to value.jsonElementToAny() }
    is JsonArray -> map { it.jsonElementToAny() }
}
