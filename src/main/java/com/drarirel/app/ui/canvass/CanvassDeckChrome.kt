/*
 * Private composables for the chrome around the canvass card deck: a door count pill, a round icon
 * button, a two-segment draw mode toggle, a handwriting toast and an undo banner. None of them
 * keeps state of its own. Callers pass in the counts, flags, labels and callbacks, and each
 * composable only draws them and reports taps back. All of them use the same ThresholdColors
 * surface and text colours and the fully rounded ThresholdShapes.full, so they look alike over the
 * deck.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.ui.theme.ThresholdShapes

/**
 * The door count pill. Mirrors iOS's `DoorCountPill` — a rounded
 * `white.opacity(0.92)` background, a green checkmark circle icon, the
 * "X of Y" label, and — when the caller knows the campaign invites
 * shares — a small `info.circle` button that opens the list info panel.
 *
 * On iOS, the entire pill is one Button (so the `onInfoClick` shows up
 * in the right VoiceOver order); on Android, we render the surrounding
 * Row with the inner info button so the layout matches and the tap
 * doesn't double-fire.
 */
@Composable
private fun DoorCountPill(
    knocked: Int,
    total: Int,
    onInfoClick: (() -> Unit)?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The outer row fills the width, and SpaceBetween pushes the counter group to the start and
    // the info button to the end. The modifier order matters: clip runs before background so the
    // 0.85-alpha surface is rounded, and padding runs after background so the surface also reaches
    // under the 10dp inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // The spoken label is built from the two counts alone. For example, knocked = 3
                // and total = 10 gives "3 of 10 people knocked. Tap for details."
                contentDescription =
                    "${knocked} of ${total} people knocked. Tap for details."
            }
            .clip(ThresholdShapes.full)
            .background(ThresholdColors.canvassSurface.copy(alpha = 0.85f))
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = ThresholdColors.facetSupport,
                modifier = Modifier.size(14.dp),
            )
            // The visible label takes the counts as given, with no clamping. knocked = 3 and total
            // = 10 shows "3 of 10", and knocked above total would be shown as it is.
            Text(
                text = "$knocked of $total",
                color = ThresholdColors.canvassText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // enabled only controls whether the "knocked" suffix appears. It does not affect
            // whether the info button is shown or can be tapped.
            if (enabled) {
                Text(
                    text = "knocked",
                    color = ThresholdColors.canvassSubdued,
                    fontSize = 13.sp,
                )
            }
        }
        // The gap between the counter group and the info button comes from SpaceBetween on the
        // outer row.
        Spacer(Modifier)
        // When onInfoClick is null, no info button is composed at all, so the pill shows only the
        // counter group.
        if (onInfoClick != null) {
            // The 28dp round box is the info button's tap target. clip comes before clickable so
            // the ripple stays circular.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(ThresholdShapes.full)
                    .clickable { onInfoClick() }
                    .semantics {
                        // The test tag and the "List information" description sit on the info
                        // button box, not on the pill. Tests that look up this tag reach the
                        // button, and they find nothing when onInfoClick is null.
                        testTag = "door_count_pill"
                        contentDescription = "List information"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own because the enclosing box already gives
                // one, so screen readers announce the button only once.
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    tint = ThresholdColors.canvassText.copy(alpha = 0.7f),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * A 44×44 round icon button used across chrome rows. Mirrors iOS
 * `pillIconButton`.
 */
@Composable
private fun PillIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Disabled state lowers the background alpha from 0.85 to 0.45 and the icon tint from 0.9 to
    // 0.6, and clickable(enabled = false) ignores taps. The default enabled = true gives the
    // full-strength look.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(ThresholdShapes.full)
            .background(ThresholdColors.canvassSurface.copy(alpha = if (enabled) 0.85f else 0.45f))
            .clickable(enabled = enabled) { onClick() }
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's description is null because the box's semantics carry the caller's
        // contentDescription. Inside that semantics block, this.contentDescription refers to the
        // semantics property rather than the parameter with the same name.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = ThresholdColors.canvassText.copy(alpha = if (enabled) 0.9f else 0.6f),
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * The two-state pencil/hand toggle that lives under the trash row while
 * a card is in the `.none` state. Mirrors iOS `drawModeToggle`.
 */
@Composable
private fun DrawModeToggle(
    isDrawMode: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The track is a 0.19-alpha surface. The selected segment adds its own 0.19-alpha layer on
    // top, so it reads darker than the unselected one, whose background is transparent.
    Row(
        modifier = modifier
            .clip(ThresholdShapes.full)
            .background(ThresholdColors.canvassSurface.copy(alpha = 0.19f))
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Finger button — navigate cards
        Box(
            modifier = Modifier
                .clip(ThresholdShapes.full)
                .background(
                    if (!isDrawMode) ThresholdColors.canvassSurface.copy(alpha = 0.19f)
                    else Color.Transparent
                )
                .clickable { if (isDrawMode) onToggle() }
                .padding(horizontal = 12.dp, vertical = 7.dp)
                .semantics { contentDescription = "Navigate cards" },
        ) {
            // Tapping this segment calls onToggle only while isDrawMode is true, so tapping the
            // segment that is already selected does nothing. The caller owns the flag and must
            // flip it when onToggle runs.
            Icon(
                imageVector = Icons.Filled.TouchApp,
                contentDescription = null,
                tint = ThresholdColors.canvassText,
                modifier = Modifier.size(16.dp),
            )
        }
        // Pencil button — draw on card
        Box(
            modifier = Modifier
                .clip(ThresholdShapes.full)
                .background(
                    if (isDrawMode) ThresholdColors.canvassSurface.copy(alpha = 0.19f)
                    else Color.Transparent
                )
                .clickable { if (!isDrawMode) onToggle() }
                .padding(horizontal = 12.dp, vertical = 7.dp)
                .semantics { contentDescription = "Draw on card" },
        ) {
            // This mirrors the finger segment: it fires onToggle only while isDrawMode is false.
            // One shared callback is enough because each tap can only switch to the other state.
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = null,
                tint = ThresholdColors.canvassText,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * Floating "HANDWRITING" toast that shows above the deck when the user
 * saves a handwritten card. Mirrors iOS `handwritingToast`.
 */
@Composable
private fun HandwritingToast(text: String, modifier: Modifier = Modifier) {
    // The pill sizes itself to its content. The caller places it through modifier, because nothing
    // here sets an offset or alignment.
    Row(
        modifier = modifier
            .clip(ThresholdShapes.full)
            .background(ThresholdColors.canvassSurface.copy(alpha = 0.9f))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            tint = ThresholdColors.facetSupport,
            modifier = Modifier.size(14.dp),
        )
        // The text is upper-cased before display, for example "saved" becomes "SAVED", using the
        // default locale. The 1.5sp letter spacing widens the capitals.
        Text(
            text = text.uppercase(),
            color = ThresholdColors.canvassText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
    }
}

/**
 * Drawer-deeplink snackbar that drops in from the top. Mirrors iOS
 * `undoBanner`. Fades in and out via [AnimatedVisibility].
 */
@Composable
private fun UndoBanner(
    name: String,
    statusLabel: String,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // visible is always true, so the 250ms fade-in plays when the banner enters composition.
    // Whether the banner appears at all depends on whether the caller composes it.
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(tween(250)),
        exit = fadeOut(tween(220)),
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ThresholdShapes.full)
                .background(ThresholdColors.canvassSurface.copy(alpha = 0.9f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = Color(0xFF4CD964),
                modifier = Modifier.size(16.dp),
            )
            // A spacer with 4dp horizontal padding on each side takes up 8dp of width. The 2dp
            // spacers below each add 4dp between the words.
            Spacer(Modifier.padding(horizontal = 4.dp))
            Text(
                text = "Marked",
                color = ThresholdColors.canvassText,
                fontSize = 13.sp,
            )
            Spacer(Modifier.padding(horizontal = 2.dp))
            // name is shown in bold between "Marked" and statusLabel, so the row reads, for
            // example, "Marked Ana Home".
            Text(
                text = name,
                color = ThresholdColors.canvassText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.padding(horizontal = 2.dp))
            Text(
                text = statusLabel,
                color = ThresholdColors.canvassAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes whatever width is left over, which keeps "Undo" against
            // the end of the row whatever the lengths of name and statusLabel.
            Spacer(Modifier.weight(1f))
            // Only the "Undo" text is clickable, so its tap area is just the text's bounds, and
            // onUndo runs on every tap.
            Text(
                text = "Undo",
                color = ThresholdColors.canvassAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onUndo() },
            )
        }
    }
}
