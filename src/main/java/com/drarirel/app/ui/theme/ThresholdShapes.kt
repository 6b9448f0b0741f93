package com.drarirel.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

/**
 * Shared theme shapes, so every pill-shaped control rounds its corners the same way.
 */
object ThresholdShapes {
    /** A pill: the corners are half the height. */
    val full: Shape = RoundedCornerShape(percent = 50)
}
