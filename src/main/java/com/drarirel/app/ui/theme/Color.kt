package com.drarirel.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Parse a hex color string (RGB, RRGGBB or AARRGGBB, optional leading '#') into a Compose Color; other lengths give opaque black. */
fun hexToColor(hex: String): Color {
    val h = hex.trimStart('#')
    val argb: List<Long> = when (h.length) {
        // Each nibble times 17 widens 0..15 to 0..255, so "F" gives 255 and "8" gives 136.
        3 -> { val v = h.toLong(16); val r=(v shr 8)*17; val g=((v shr 4) and 0xF)*17; val b=(v and 0xF)*17; listOf(0xFF,r,g,b) }
        6 -> { val v = h.toLong(16); listOf(0xFF, v shr 16, (v shr 8) and 0xFF, v and 0xFF) }
        8 -> { val v = h.toLong(16); listOf(v shr 24, (v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF) }
        else -> listOf(0xFFL, 0, 0, 0)
    }
    // The list is ordered alpha, red, green, blue, but the Color constructor takes alpha last.
    return Color(argb[1].toInt(), argb[2].toInt(), argb[3].toInt(), argb[0].toInt())
}
