/*
 * Five private, stateless composables draw the floating controls and short-lived banners of a
 * canvass view. Each one takes its data and callbacks as parameters, so the caller owns the
 * counts, the modes and what a tap does. The pill and icon buttons share a paper style built from
 * ThresholdColors: a shadow, a clipped rounded shape, a paper fill and a thin line border. The two
 * banners use the control surface colors and fill the width they are given.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors

/**
 * Shows progress such as "12 / 40 Doors". The numbers are printed as given, with no check that
 * knocked is at most total or that total is above zero.
 */
@Composable
private fun DoorCountPill(
    knocked: Int,
    total: Int,
    onInfoClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // The shadow comes before the clip, so it keeps the rounded outline while the fill and the
    // ripple are cut to it. The alpha comes after the background and border, so a disabled pill
    // fades only its text, not its paper or border.
    Row(
        modifier = modifier
            .shadow(5.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(ThresholdColors.canvassPaper)
            .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onInfoClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "$knocked / $total",
            color = ThresholdColors.canvassInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text(
            text = "Doors",
            color = ThresholdColors.canvassMutedInk,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

@Composable
private fun PillIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // The icon's explicit tint overrides the dimmed content color that IconButton supplies when
    // disabled, so the 0.45 alpha is what visibly marks the disabled state. As in the pill, only
    // the icon fades.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(34.dp)
            .shadow(5.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassPaper)
            .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(12.dp))
            .alpha(if (enabled) 1f else 0.45f),
        enabled = enabled
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(15.dp),
            tint = ThresholdColors.canvassInk
        )
    }
}

/**
 * This has no enabled flag, so it always accepts taps. Its 14dp corners match the door pill rather
 * than the 12dp icon buttons.
 */
@Composable
private fun DrawModeToggle(
    isDrawMode: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same isDrawMode value also tints the border blue at 0.55 alpha and swaps the spoken
    // description, so icon, border and label change together on each toggle.
    val color = if (isDrawMode) ThresholdColors.canvassBlue else ThresholdColors.canvassInk
    IconButton(
        onClick = onToggle,
        modifier = modifier
            .size(34.dp)
            .shadow(5.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(ThresholdColors.canvassPaper)
            .border(
                width = 1.dp,
                color = if (isDrawMode) ThresholdColors.canvassBlue.copy(alpha = 0.55f) else ThresholdColors.canvassLine,
                shape = RoundedCornerShape(14.dp),
            )
    ) {
        Icon(
            imageVector = Icons.Default.Create,
            contentDescription = if (isDrawMode) "Exit draw mode" else "Enter draw mode",
            tint = color,
            modifier = Modifier.size(15.dp),
        )
    }
}

@Composable
private fun HandwritingToast(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassControlSurface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The null description marks the icon as decoration, so accessibility services read only
        // the message text.
        Icon(
            imageVector = Icons.Default.Create,
            contentDescription = null,
            tint = ThresholdColors.canvassBlue,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(10.dp))
        // Text beyond two lines is cut off rather than growing the toast.
        Text(
            text = text,
            color = ThresholdColors.canvassControlInk,
            fontSize = 14.sp,
            maxLines = 2,
        )
    }
}

/**
 * This only renders the message and forwards the Undo tap to onUndo. It has no timer or dismissal
 * of its own.
 */
@Composable
private fun UndoBanner(
    name: String,
    statusLabel: String,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassControlSurface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = Icons.Default.Undo,
            contentDescription = null,
            tint = ThresholdColors.canvassBlue,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the message all the width left after the icon and the button, which
        // keeps Undo pinned at the end. With maxLines set to 1, a long name is cut short instead
        // of pushing the button off the row.
        Text(
            text = "Marked $name as $statusLabel",
            color = ThresholdColors.canvassControlInk,
            fontSize = 14.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onUndo) {
            Text(
                text = "Undo",
                color = ThresholdColors.canvassAccentInk,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
