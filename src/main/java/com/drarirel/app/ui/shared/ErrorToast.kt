/*
 * Shows a failure that the user can retry or dismiss as a rounded bar: a warning icon, the
 * message, a Retry text button and a close icon. Both buttons only call back, and hiding the bar
 * is left to the caller.
 */
package com.drarirel.app.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors

/** An error that can be retried: the message, a Retry button and a dismiss button. */
@Composable
fun ErrorToast(message: String, onRetry: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Padding comes before clip and background, so the side margin stays outside the rounded card.
    // The start padding after them indents the icon inside it.
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassControlSurface)
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the message text beside it already says what
        // went wrong.
        Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = ThresholdColors.vcCoral, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the message all leftover width, which keeps Retry and close pinned to
        // the end however long the message is.
        Text(message, color = ThresholdColors.canvassControlInk, fontSize = 14.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Retry", color = ThresholdColors.canvassAccentInk, fontWeight = FontWeight.Bold) }
        IconButton(onClick = onDismiss) {
            // The close button is icon-only, so this description is its only spoken label.
            Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = ThresholdColors.canvassControlInk, modifier = Modifier.size(18.dp))
        }
    }
}
