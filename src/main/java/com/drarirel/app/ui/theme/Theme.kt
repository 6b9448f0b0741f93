/*
 * Builds one dark Material 3 color scheme from the ThresholdColors palette and applies it, with
 * thresholdTypography, around the content passed to ThresholdTheme. Brand colors fill the primary,
 * secondary and tertiary roles, coral fills the error roles, and canvass tones fill the background
 * and surface roles. The background is the dark map base with light control ink, while the surface
 * roles use light canvass tones with dark ink.
 */
package com.drarirel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each container role is a 30% alpha copy of its base color, so it tints whatever lies beneath it,
 * while its on-color stays opaque white.
 */
private val ThresholdDarkColorScheme = darkColorScheme(
    primary = ThresholdColors.vcPurple,
    onPrimary = Color.White,
    primaryContainer = ThresholdColors.vcPurpleDark,
    onPrimaryContainer = Color.White,
    inversePrimary = ThresholdColors.vcPurpleDark,
    secondary = ThresholdColors.vcTeal,
    onSecondary = Color.White,
    secondaryContainer = ThresholdColors.vcTeal.copy(alpha = 0.3f),
    onSecondaryContainer = Color.White,
    tertiary = ThresholdColors.vcTeal,
    onTertiary = Color.White,
    tertiaryContainer = ThresholdColors.vcTeal.copy(alpha = 0.3f),
    onTertiaryContainer = Color.White,
    background = ThresholdColors.canvassMapBase,
    onBackground = ThresholdColors.canvassControlInk,
    surface = ThresholdColors.canvassSurface,
    onSurface = ThresholdColors.canvassInk,
    surfaceVariant = ThresholdColors.canvassPaper,
    onSurfaceVariant = ThresholdColors.canvassMutedInk,
    surfaceTint = ThresholdColors.vcPurple,
    inverseSurface = Color(0xFFE0E2EC),
    inverseOnSurface = ThresholdColors.canvassInk,
    error = ThresholdColors.vcCoral,
    onError = Color.White,
    errorContainer = ThresholdColors.vcCoral.copy(alpha = 0.3f),
    onErrorContainer = Color.White,
    outline = ThresholdColors.canvassLine,
    outlineVariant = ThresholdColors.vcGray,
)

/**
 * There is no dark-mode parameter and no second scheme, so the colors stay the same whatever the
 * system theme is.
 */
@Composable
fun ThresholdTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = ThresholdDarkColorScheme,
        typography = thresholdTypography,
        content = content,
    )
}
