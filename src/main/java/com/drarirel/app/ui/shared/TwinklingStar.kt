package com.drarirel.app.ui.shared

/**
 * Position is stored as fractions, so it scales with the drawing area.
 */
private data class TwinklingStar(
    val xFrac: Float,
    val yFrac: Float,
    val delayMs: Int,
    val durationMs: Int,
)
