package com.drarirel.app.ui.shared

/**
 * The two Frac fields appear to be positions given as fractions of the drawing area rather than
 * absolute pixels.
 */
private data class Star(
    val xFrac: Float,
    val yFrac: Float,
    val size: Float,
    val opacity: Float
)
