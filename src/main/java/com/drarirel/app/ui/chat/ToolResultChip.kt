/*
 * Renders status pills as small rounded chips. The row lays out any number of pills, and each pill
 * turns its icon string into a Material icon and its style string into a tint. It then draws the
 * icon and a one-line label in that tint over a faint background. ToolResultChip hands its
 * argument straight to the same pill composable. backgroundColor builds on statusColor, so a
 * pill's text, icon and fill follow one style value.
 */
package com.drarirel.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AiCoachStatusPillRow(
    statusPills: List<StatusPill>,
    modifier: Modifier = Modifier,
) {
    // FlowRow moves pills to a new line when the width runs out, with 6dp gaps both across and
    // down; an empty list draws nothing.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        statusPills.forEach { statusPill ->
            AiCoachStatusPill(statusPill = statusPill)
        }
    }
}

@Composable
fun AiCoachStatusPill(
    statusPill: StatusPill,
    modifier: Modifier = Modifier,
) {
    // Matching is exact and case-sensitive, and several spellings share one icon, e.g. "search"
    // and "magnifyingglass" both give Search. Any key not listed falls through to DataObject
    // instead of failing.
    val iconVector = when (statusPill.icon) {
        "search",
        "magnifyingglass" -> Icons.Default.Search
        "event_available" -> Icons.Default.EventAvailable
        "person_add" -> Icons.Default.PersonAdd
        "list" -> Icons.Default.List
        "settings",
        "build",
        "wrench.fill" -> Icons.Default.Build
        "person" -> Icons.Default.Person
        "gpp_bad" -> Icons.Default.GppBad
        "verified",
        "check_circle",
        "checkmark.circle.fill" -> Icons.Default.CheckCircle
        "arrow_forward" -> Icons.Default.ArrowForward
        "auto_awesome", "sparkles" -> Icons.Default.AutoAwesome
        "event_note", "chat_bubble" -> Icons.Default.EventNote
        else -> Icons.Default.DataObject
    }
    // Worked out once so the icon and the text are drawn in the same tint.
    val tint = statusColor(statusPill)
    Row(
        modifier = modifier
            .background(backgroundColor(statusPill), RoundedCornerShape(13.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the label next to it already carries the meaning.
        Icon(
            imageVector = iconVector,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = tint,
        )
        // The label stays on one unwrapped line and ends in an ellipsis when too long, so a long
        // label never makes the pill taller.
        Text(
            text = statusPill.label,
            color = tint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
fun ToolResultChip(toolResult: StatusPill, modifier: Modifier = Modifier) {
    AiCoachStatusPill(statusPill = toolResult, modifier = modifier)
}

/**
 * Any style not listed, "neutral" included, falls back to white at 0.60 alpha.
 */
private fun statusColor(statusPill: StatusPill): Color {
    return when (statusPill.statusStyle) {
        "warning" -> Color(0xFFFF9800)
        "success" -> Color(0xFF10B981)
        "danger" -> Color(0xFFEF4444)
        "info" -> Color(0xFF2196F3)
        "accent" -> Color(0xFF7C3AED)
        else -> Color.White.copy(alpha = 0.60f)
    }
}

/**
 * "neutral" gets a fixed white at 0.08 alpha. Every other style reuses its tint with the alpha
 * replaced by 0.16, so an unknown style, tinted white at 0.60, gets a white fill at 0.16.
 */
private fun backgroundColor(statusPill: StatusPill): Color {
    return if (statusPill.statusStyle == "neutral") {
        Color.White.copy(alpha = 0.08f)
    } else {
        statusColor(statusPill).copy(alpha = 0.16f)
    }
}
