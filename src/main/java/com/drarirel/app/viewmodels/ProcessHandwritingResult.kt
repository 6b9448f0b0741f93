/*
 * Hands a drawn bitmap and nearby households to the handwriting service, with the view model's
 * real-world canvass flag, and returns its parse result.
 */
package com.drarirel.app.viewmodels

import android.graphics.Bitmap
import com.drarirel.app.models.Household
import com.drarirel.app.util.HandwritingService

internal suspend fun CanvassViewModel.processHandwritingResult(
    bitmap: Bitmap,
    households: List<Household>,
): HandwritingService.ParseResult = handwritingService.parseDrawing(
    drawing = bitmap,
    nearbyHouseholds = households,
    realWorldMode = isRealWorldCanvass,
)
