/*
 * Label and color pair for one entry in a party legend.
 */
package com.drarirel.app.ui.nearby

import androidx.compose.ui.graphics.Color

internal data class NearbyPartyLegendItem(
    val label: String,
    val color: Color,
)
