package com.drarirel.app.ui.canvass

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.drarirel.app.ui.theme.ThresholdColors
import kotlinx.coroutines.delay

/** How long the finger rests before the note counts as written and is handed on. */
private const val NOTE_FINISHED_AFTER_MS = 1_500L

/**
 * A transparent surface over the canvass screen that, in draw mode only, takes the finger's strokes
 * and draws them. Once the finger has rested for a moment the drawing is finished: it is rendered
 * to a Bitmap (light strokes on a transparent ground) for [onStroke], and the surface clears. Out
 * of draw mode it takes no touches, so the screen beneath works as usual.
 */
@Composable
fun CanvasOverlayView(isDrawMode: Boolean, onStroke: (Bitmap) -> Unit, modifier: Modifier = Modifier) {
    // These are the finished strokes waiting to be sent. Each one holds at least the point where
    // the finger went down.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // This only counts finished strokes. Its value is never read; it serves as the key that
    // restarts the timer below.
    var finishedStrokes by remember { mutableIntStateOf(0) }
    // The size stays zero until the first layout, which is why renderStrokes floors both sides at
    // 1.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val strokeWidth = with(LocalDensity.current) { 3.dp.toPx() }

    // Leaving draw mode drops the finished strokes and the one in progress.
    LaunchedEffect(isDrawMode) { if (!isDrawMode) { strokes.clear(); current = emptyList() } }
    // Each finished stroke restarts the wait; a new stroke within it cancels this run.
    LaunchedEffect(finishedStrokes) {
        // This covers the first composition and the run after a send, when nothing is left to hand
        // on.
        if (strokes.isEmpty()) return@LaunchedEffect
        delay(NOTE_FINISHED_AFTER_MS)
        // The strokes are copied before the list is cleared, so the render does not depend on the
        // live list.
        val drawing = renderStrokes(strokes.toList(), size, strokeWidth)
        strokes.clear()
        onStroke(drawing)
    }

    // Out of draw mode no pointerInput exists, so touches reach the screen beneath. The remembered
    // state above is kept.
    if (!isDrawMode) return
    Box(
        modifier
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                // Every touch is ink, however short: a dot is a stroke too.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    current = listOf(down.position)
                    do {
                        val event = awaitPointerEvent()
                        // Every pressed pointer adds to the same stroke, so a second finger's
                        // points join the first finger's line.
                        event.changes.forEach { change ->
                            if (change.pressed) current = current + change.position
                            // Consuming each change keeps other handlers from acting on the moves
                            // while drawing.
                            change.consume()
                        }
                    } while (event.changes.any { it.pressed })
                    strokes += current
                    current = emptyList()
                    // Each increment cancels the pending wait and starts a new one.
                    finishedStrokes++
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            (strokes + listOf(current)).filter { it.isNotEmpty() }.forEach { points ->
                val path = Path().apply {
                    moveTo(points.first().x, points.first().y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                    // A single point is stretched by 0.1px so the round cap draws a dot. A
                    // one-point path would draw nothing.
                    if (points.size == 1) lineTo(points[0].x + 0.1f, points[0].y)
                }
                // On screen the ink is blue. The handed-on bitmap draws the same strokes in white.
                drawPath(path, ThresholdColors.canvassBlue, style = Stroke(strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/** The strokes as white lines on a transparent bitmap the size of the surface. */
private fun renderStrokes(strokes: List<List<Offset>>, size: IntSize, strokeWidth: Float): Bitmap {
    // createBitmap rejects a zero width or height, which the size has before the first layout.
    val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val paint = android.graphics.Paint().apply {
        color = android.graphics.Color.WHITE
        style = android.graphics.Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        strokeCap = android.graphics.Paint.Cap.ROUND
        strokeJoin = android.graphics.Paint.Join.ROUND
        isAntiAlias = true
    }
    strokes.forEach { points ->
        val path = android.graphics.Path().apply {
            // first() always has a value here, because every stored stroke starts with its down
            // point.
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
            // A dot: a stroke of one point still leaves a round mark.
            if (points.size == 1) lineTo(points[0].x + 0.1f, points[0].y)
        }
        canvas.drawPath(path, paint)
    }
    return bitmap
}
