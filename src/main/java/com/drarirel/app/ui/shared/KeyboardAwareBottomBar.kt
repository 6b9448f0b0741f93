/*
 * Lays out a full-width row on a solid background, with children aligned to the bottom edge. The
 * row's bottom padding switches between two values depending on whether the software keyboard
 * occupies any space at the bottom of the window. It adds no keyboard-height inset of its own and
 * only changes that spacing.
 */
package com.drarirel.app.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Bottom row that hugs the software keyboard.
 *
 * While the keyboard is visible the bottom padding is [imeBottomSpacing],
 * otherwise it is [bottomSpacing].
 */
@Composable
fun KeyboardAwareBottomBar(
    containerColor: Color,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    topPadding: Dp = 8.dp,
    bottomSpacing: Dp = 10.dp,
    imeBottomSpacing: Dp = 1.dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: @Composable RowScope.() -> Unit
) {
    // The IME inset is read in pixels during composition, so the padding choice follows the
    // keyboard's current bottom inset.
    val imeBottomPx = WindowInsets.ime.getBottom(LocalDensity.current)
    // Any nonzero inset counts as visible, so with the defaults the bottom padding drops from
    // 10.dp to 1.dp once the keyboard's inset is above zero.
    val keyboardVisible = imeBottomPx > 0

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor)
            .padding(
                start = horizontalPadding,
                top = topPadding,
                end = horizontalPadding,
                bottom = if (keyboardVisible) imeBottomSpacing else bottomSpacing
            ),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.Bottom
    ) {
        content()
    }
}
