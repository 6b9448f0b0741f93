/*
 * Draws a layered space backdrop: a solid base color, soft color glows, fixed star dots and
 * looping twinkling stars, stacked so each later layer paints over the earlier ones. Star and glow
 * positions are stored as fractions of the canvas size, so the picture stretches with any screen.
 * A separate overlay plays a single shooting star: a launched coroutine flips two state flags, and
 * these drive two animated floats that move and fade the head, trail and particles. Two
 * glass-style modifiers and a gradient text composable share the same theme colors.
 */
package com.drarirel.app.ui.shared

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.drarirel.app.ui.theme.ThresholdColors
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Full-screen cosmic background with a solid base color, radial gradient glows,
 * a static star field, and twinkling stars.
 */
@Composable
fun CosmicBackground(modifier: Modifier = Modifier) {
    // Children of a Box stack in declaration order, so the opaque base must come first; moving it
    // later would hide every translucent layer beneath it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Solid base color
        Box(modifier = Modifier
            .fillMaxSize()
            .background(ThresholdColors.vcBg)
        )

        // Static gradient glows - purple/teal nebulae
        GradientGlows()

        // Static star field
        StarfieldLayer()

        // Twinkling stars (subtle opacity animation)
        TwinklingStarsLayer()
    }
}

// ─── Gradient Glows (multiple nebula overlays) ────────────────────────────────

@Composable
private fun BoxScope.GradientGlows() {
    // Every glow is low-alpha, so overlapping glows add up visually. Radii scale with width only,
    // so on a 1080px-wide screen the purple glow spans 810px whatever the height.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Purple glow - top left
        drawRadialGlow(
            center = Offset(w * 0.20f, h * 0.40f),
            radius = w * 0.75f,
            color = ThresholdColors.vcPurple.copy(alpha = 0.12f)
        )

        // Teal glow - right top
        drawRadialGlow(
            center = Offset(w * 0.80f, h * 0.20f),
            radius = w * 0.625f,
            color = ThresholdColors.vcTeal.copy(alpha = 0.08f)
        )

        // Nebula center
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    ThresholdColors.vcPurple.copy(alpha = 0.06f),
                    ThresholdColors.vcCoral.copy(alpha = 0.03f),
                    Color.Transparent
                ),
                center = Offset(w * 0.5f, h * 0.5f),
                radius = w * 1.0f
            ),
            radius = w * 1.0f,
            center = Offset(w * 0.5f, h * 0.5f)
        )

        // Violet glow - center bottom
        drawRadialGlow(
            center = Offset(w * 0.60f, h * 0.80f),
            radius = w * 0.75f,
            color = ThresholdColors.vcPurpleLight.copy(alpha = 0.06f)
        )

        // Gold glow - bottom left
        drawRadialGlow(
            center = Offset(w * 0.10f, h * 0.90f),
            radius = w * 0.625f,
            color = ThresholdColors.vcGold.copy(alpha = 0.04f)
        )

        // Diagonal purple/teal sweep
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    ThresholdColors.vcPurple.copy(alpha = 0.03f),
                    ThresholdColors.vcTeal.copy(alpha = 0.02f),
                    Color.Transparent
                ),
                start = Offset(0f, h * 0.3f),
                end = Offset(w, h * 0.7f)
            ),
            topLeft = Offset.Zero,
            size = size
        )
    }
}

/**
 * The brush and the circle share one center and radius, so the gradient reaches full transparency
 * exactly at the circle's edge and shows no hard rim. Halfway out, the color sits about midway
 * between the given color and transparent.
 */
private fun DrawScope.drawRadialGlow(center: Offset, radius: Float, color: Color) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            center = center,
            radius = radius
        ),
        radius = radius,
        center = center
    )
}

// ─── Star Field (48 static stars with accent colors) ──────────────────────────

private data class Star(
    val xFrac: Float,  // 0..1 position fraction
    val yFrac: Float,
    val size: Float,   // radius in px
    val opacity: Float
)

/**
 * Built once as a top-level value from 48 coordinate pairs. Every fifth index (0, 5, …, 45, ten
 * stars) gets a 1.5px radius. Opacity climbs by 0.0067 per index and wraps at 0.3, so it stays
 * between 0.15 and just under 0.45. For example, i=44 gives 0.2948+0.15≈0.445, while i=45 wraps to
 * 0.0015+0.15≈0.152. Sizes are raw pixels, so they look smaller on denser screens.
 */
private val stars = listOf(
    0.03f to 0.12f, 0.08f to 0.28f, 0.10f to 0.15f, 0.12f to 0.92f,
    0.15f to 0.70f, 0.18f to 0.42f, 0.20f to 0.05f, 0.22f to 0.52f,
    0.25f to 0.35f, 0.28f to 0.88f, 0.30f to 0.05f, 0.33f to 0.62f,
    0.35f to 0.85f, 0.38f to 0.18f, 0.40f to 0.10f, 0.42f to 0.73f,
    0.45f to 0.78f, 0.48f to 0.30f, 0.50f to 0.60f, 0.52f to 0.95f,
    0.55f to 0.45f, 0.57f to 0.15f, 0.60f to 0.30f, 0.62f to 0.82f,
    0.65f to 0.75f, 0.67f to 0.08f, 0.70f to 0.25f, 0.72f to 0.55f,
    0.75f to 0.42f, 0.78f to 0.08f, 0.80f to 0.90f, 0.82f to 0.35f,
    0.85f to 0.55f, 0.87f to 0.72f, 0.90f to 0.10f, 0.92f to 0.48f,
    0.95f to 0.40f, 0.97f to 0.85f, 0.05f to 0.50f, 0.14f to 0.33f,
    0.26f to 0.67f, 0.36f to 0.48f, 0.44f to 0.22f, 0.54f to 0.68f,
    0.64f to 0.52f, 0.74f to 0.88f, 0.84f to 0.18f, 0.94f to 0.62f
).mapIndexed { i, (x, y) ->
    Star(
        xFrac = x,
        yFrac = y,
        size = if (i % 5 == 0) 1.5f else 1f,
        opacity = (i * 0.0067f) % 0.3f + 0.15f
    )
}

/**
 * Size is the core radius in pixels. The color already carries the star's own alpha.
 */
private data class AccentStar(
    val xFrac: Float,
    val yFrac: Float,
    val size: Float,
    val color: Color
)

/**
 * Six hand-placed stars whose alpha is baked into each color rather than kept in a separate field.
 */
private val accentStars = listOf(
    AccentStar(0.75f, 0.65f, 2f, ThresholdColors.vcPurple.copy(alpha = 0.6f)),
    AccentStar(0.20f, 0.80f, 2f, ThresholdColors.vcTeal.copy(alpha = 0.5f)),
    AccentStar(0.50f, 0.20f, 1.5f, ThresholdColors.vcPurpleLight.copy(alpha = 0.4f)),
    AccentStar(0.88f, 0.38f, 1.5f, ThresholdColors.vcGold.copy(alpha = 0.4f)),
    AccentStar(0.12f, 0.15f, 2f, ThresholdColors.vcTeal.copy(alpha = 0.35f)),
    AccentStar(0.42f, 0.90f, 1.5f, ThresholdColors.vcPurple.copy(alpha = 0.45f))
)

@Composable
private fun StarfieldLayer() {
    /**
     * Unlike the twinkling layer, this canvas reads no state, so it is redrawn only when size or
     * composition changes.
     */
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Static stars
        stars.forEach { star ->
            drawCircle(
                color = Color.White.copy(alpha = star.opacity),
                radius = star.size,
                center = Offset(star.xFrac * w, star.yFrac * h)
            )
        }

        // Accent stars with colored glows
        accentStars.forEach { star ->
            val cx = star.xFrac * w
            // The halo and the core reuse the same computed center, so the two circles stay
            // concentric.
            val cy = star.yFrac * h
            // copy(alpha = 0.3f) replaces the star's alpha instead of scaling it. A star whose own
            // alpha is 0.35 therefore gets a halo almost as strong as its core. The halo is drawn
            // first so the core paints on top.
            drawCircle(color = star.color.copy(alpha = 0.3f), radius = 3f, center = Offset(cx, cy))
            drawCircle(color = star.color, radius = star.size, center = Offset(cx, cy))
        }
    }
}

// ─── Twinkling Stars (10 animated stars, subtle opacity 0.1 -> 0.6) ──────────

private data class TwinklingStar(
    val xFrac: Float,
    val yFrac: Float,
    val delayMs: Int,
    val durationMs: Int
)

/**
 * Each entry pairs a position with its own delay and duration so the stars fall out of step.
 * Because the delay sits inside the repeated tween, it recurs on every pass. The star at (0.42,
 * 0.08) holds 300ms, rises for 1800ms, then repeats the hold and fall, a full cycle of about
 * 4200ms.
 */
private val twinklingStars = listOf(
    TwinklingStar(0.15f, 0.22f, 0, 2000),
    TwinklingStar(0.42f, 0.08f, 300, 1800),
    TwinklingStar(0.68f, 0.35f, 700, 2200),
    TwinklingStar(0.88f, 0.58f, 1100, 1600),
    TwinklingStar(0.32f, 0.72f, 1500, 2400),
    TwinklingStar(0.78f, 0.12f, 1900, 1700),
    TwinklingStar(0.08f, 0.88f, 2300, 2100),
    TwinklingStar(0.55f, 0.52f, 500, 1900),
    TwinklingStar(0.92f, 0.82f, 1300, 2300),
    TwinklingStar(0.25f, 0.45f, 1700, 2000)
)

@Composable
private fun TwinklingStarsLayer() {
    /**
     * One transition drives all ten stars. Each animateFloat call is remembered by its position in
     * the call sequence, so twinklingStars must keep a fixed order and length between
     * recompositions.
     */
    val infiniteTransition = rememberInfiniteTransition(label = "twinkle")

    // Create individual animation per star
    val alphas = twinklingStars.map { star ->
        infiniteTransition.animateFloat(
            initialValue = 0.1f,
            targetValue = 0.6f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = star.durationMs,
                    delayMillis = star.delayMs,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Reverse
            ),
            label = "twinkle_${star.xFrac}_${star.yFrac}"
        )
    }

    /**
     * The alpha states are read inside the draw lambda, so each animation frame triggers only a
     * redraw, not a recomposition.
     */
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // alphas[i] matches star i because alphas was built by mapping the same list in the same
        // order.
        twinklingStars.forEachIndexed { i, star ->
            drawCircle(
                color = Color.White.copy(alpha = alphas[i].value),
                radius = 1f,
                center = Offset(star.xFrac * w, star.yFrac * h)
            )
        }
    }
}

// ─── Shooting Star ────────────────────────────────────────────────────────────

/**
 * A single shooting star that streaks across the screen and fades out.
 * Plays once when composed.
 */
@Composable
fun ShootingStarOverlay(modifier: Modifier = Modifier) {
    // Trigger animation after a short delay
    var started by remember { mutableStateOf(false) }
    // The two flags form a timeline: started begins both animations, and fadeOut later overrides
    // the opacity target.
    var fadeOut by remember { mutableStateOf(false) }

    // Animate progress from 0 to 1 (star travels across screen)
    val progress by animateFloatAsState(
        targetValue = if (started) 1f else 0f,
        animationSpec = tween(durationMillis = 1000, delayMillis = 400),
        label = "shooting_phase"
    )

    // Animate opacity: quick fade in, hold, then fade out
    val opacity by animateFloatAsState(
        targetValue = when {
            // fadeOut is checked before started because both are true by the end. Reversing the
            // order would keep the star fully visible.
            fadeOut -> 0f
            started -> 1f
            else -> 0f
        },
        animationSpec = tween(
            durationMillis = if (fadeOut) 300 else 150,
            delayMillis = if (fadeOut) 0 else 400
        ),
        label = "shooting_opacity"
    )

    // Start animation after mount, then fade out after 1.4s
    LaunchedEffect(Unit) {
        // Setting this on first composition starts the 400ms delay, after which progress runs for
        // 1000ms and opacity fades in over 150ms, so the star is fully visible at about 550ms.
        started = true
        // 1400ms equals the 400ms delay plus the 1000ms travel, so the fade begins as the head
        // reaches its end point.
        delay(1400) // fade out after ~1.4s
        // Opacity then falls to 0 over 300ms with no delay, so the star vanishes about 1700ms
        // after mount.
        fadeOut = true
    }

    // Takes the caller's modifier, unlike the background layers, so callers can place or clip the
    // overlay.
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Start position: top-right (90%, 5%)
        val startX = w * 0.9f
        // With a 1000×2000 canvas, the start is (900, 100).
        val startY = h * 0.05f
        // End position: left (10%, 40%)
        val endX = w * 0.1f
        // With the same canvas, the end is (100, 800).
        val endY = h * 0.4f

        // Current star position based on progress
        val currentX = startX + (endX - startX) * progress
        // Straight linear interpolation: at progress 0.5 the head sits at (500, 450) on the
        // 1000×2000 example.
        val currentY = startY + (endY - startY) * progress

        // Direction angle for the trail
        val angle = atan2(endY - startY, endX - startX)

        // Before the delayed fade-in and after the fade-out, nothing is drawn, so no dot lingers
        // at the start or end point.
        if (opacity > 0.01f) {
            // Trail line behind the star
            val trailLenPx = 120f
            // Adding π reverses the travel direction, so the trail starts 120px behind the head.
            // In the example the head moves left and down (dx −800, dy 700), so the trail reaches
            // up and to the right.
            val trailStartX = currentX + cos(angle + PI.toFloat()) * trailLenPx
            // The sine term gives the vertical part of the same backward 120px offset.
            val trailStartY = currentY + sin(angle + PI.toFloat()) * trailLenPx

            // Gradient trail
            drawLine(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        ThresholdColors.vcTeal.copy(alpha = opacity * 0.2f),
                        ThresholdColors.vcPurpleLight.copy(alpha = opacity * 0.5f),
                        Color.White.copy(alpha = opacity * 0.8f)
                    ),
                    start = Offset(trailStartX, trailStartY),
                    end = Offset(currentX, currentY)
                ),
                start = Offset(trailStartX, trailStartY),
                end = Offset(currentX, currentY),
                strokeWidth = 2f
            )

            // Bright head of the shooting star
            drawCircle(
                color = Color.White.copy(alpha = opacity),
                radius = 2f,
                center = Offset(currentX, currentY)
            )

            // Glow around head
            drawCircle(
                color = ThresholdColors.vcPurpleLight.copy(alpha = opacity * 0.4f),
                radius = 6f,
                center = Offset(currentX, currentY)
            )

            // Small trailing particles
            for (i in 0..2) {
                // The particles lag by 0.06, 0.12 and 0.18 of the path. Clamping at 0 parks the
                // lagging ones on the start point early on. On a path about 1063px long, 0.06 puts
                // the first particle about 64px behind the head, inside the 120px trail.
                val trailProgress = (progress - (i + 1) * 0.06f).coerceAtLeast(0f)
                // The particles reuse the path's own interpolation, so they sit on the same line
                // as the trail.
                val px = startX + (endX - startX) * trailProgress
                val py = startY + (endY - startY) * trailProgress
                // Alpha scales as 0.5, 0.35 and 0.2 times opacity, and radius as 2, 1 and then 0.5
                // (the third value 0 is raised to 0.5).
                drawCircle(
                    color = Color.White.copy(alpha = (opacity * (0.5f - i * 0.15f)).coerceAtLeast(0f)),
                    radius = (2f - i).coerceAtLeast(0.5f),
                    center = Offset(px, py)
                )
            }
        }
    }
}

// ─── Glass Modifiers ──────────────────────────────────────────────────────────

/**
 * Glass card surface (0.07 alpha fill, 0.12 alpha border, 16dp corners)
 */
fun Modifier.glassCard(): Modifier = this
    .background(
        color = Color.White.copy(alpha = 0.07f),
        shape = RoundedCornerShape(16.dp)
    )
    .border(
        width = 1.dp,
        color = Color.White.copy(alpha = 0.12f),
        shape = RoundedCornerShape(16.dp)
    )

/**
 * Glass input surface (0.08 alpha fill, 0.1 alpha border, 10dp corners)
 */
fun Modifier.glassInput(): Modifier = this
    .background(
        color = Color.White.copy(alpha = 0.08f),
        shape = RoundedCornerShape(10.dp)
    )
    .border(
        width = 1.dp,
        color = Color.White.copy(alpha = 0.1f),
        shape = RoundedCornerShape(10.dp)
    )

/**
 * The default style reads MaterialTheme during composition. The copy keeps every other style
 * attribute and only adds the brush.
 */
@Composable
fun GradientText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge
) {
    // Paint the text with a purple-to-teal gradient brush
    val gradientStyle = style.copy(
        brush = Brush.linearGradient(
            colors = listOf(
                ThresholdColors.vcPurple,
                ThresholdColors.vcPurpleLight,
                ThresholdColors.vcTeal
            )
        )
    )
    // A linear gradient with no start or end runs from the top-left to the bottom-right of the
    // text's bounds, so longer text stretches the purple-to-teal sweep.
    Text(
        text = text,
        modifier = modifier,
        style = gradientStyle
    )
}
