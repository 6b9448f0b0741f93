/*
 * Draws a star that shows whether a voter is in the target set, with an optional text label beside
 * it. A target gets a filled gold star and a non-target gets a faint slate outline. When a tap
 * handler is given, the caller's modifier gains a minimum size, click handling and inner padding;
 * without one it is passed through unchanged.
 */
package com.drarirel.app.ui.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drarirel.app.ui.theme.ThresholdColors

@Composable
fun TargetStarView(
    isTarget: Boolean,
    showLabel: Boolean = false,
    size: Dp = 16.dp,
    onTap: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Tappable stars get a 44dp minimum touch area
    val starModifier = if (onTap != null) {
        // Padding comes after clickable, so the 4dp inset stays inside the tappable area rather
        // than shrinking it.
        modifier
            .defaultMinSize(44.dp, 44.dp)
            .clickable(onClick = onTap)
            .padding(4.dp)
    } else {
        modifier
    }
    Row(
        modifier = starModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The size parameter scales only this icon, not the label, and the spacedBy(4.dp) gap
        // applies only when the label is shown.
        Icon(
            imageVector = if (isTarget) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = if (isTarget) "Target voter" else "Not in target universe",
            modifier = Modifier.size(size),
            tint = if (isTarget) ThresholdColors.vcGold else ThresholdColors.vcSlate.copy(alpha = 0.3f)
        )
        if (showLabel) {
            // The non-target label uses alpha 0.5, stronger than the icon's 0.3, so the text stays
            // readable; targets get bold gold.
            Text(
                text = if (isTarget) "Target Voter" else "Not in target universe",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = if (isTarget) FontWeight.Bold else FontWeight.Normal
                ),
                color = if (isTarget) ThresholdColors.vcGold else ThresholdColors.vcSlate.copy(alpha = 0.5f)
            )
        }
    }
}
