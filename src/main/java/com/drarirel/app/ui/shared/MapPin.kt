package com.drarirel.app.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A round pin centred on [at] (pixels) on the canvas maps that stand in for Google's; a highlighted one is larger with a thicker ring. */
@Composable
fun MapPin(at: Offset, color: Color, highlighted: Boolean, description: String, onClick: () -> Unit, ringColor: Color = Color.White) {
    val density = LocalDensity.current
    val pinSize = if (highlighted) 22.dp else 16.dp
    val half = with(density) { (pinSize / 2).toPx() }
    Box(
        Modifier
            .offset(x = with(density) { (at.x - half).toDp() }, y = with(density) { (at.y - half).toDp() })
            .size(pinSize)
            .clip(CircleShape)
            .background(color)
            .border(if (highlighted) 3.dp else 1.dp, ringColor, CircleShape)
            .semantics { contentDescription = description }
            .clickable(onClick = onClick),
    )
}
