package com.drarirel.app.ui.canvass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.shared.MapPin
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.CanvassViewModel
import kotlin.math.abs

/**
 * Stands in for the Google map of the canvass screen, which can't draw here (no Play services, no
 * tiles): a plain canvas that places the households by coordinate around the volunteer's dot, in
 * their status colours, with the nearest door ringed. Tapping a door selects it and scrolls the
 * list to its row. The bottom panel covers the lower 42% of the screen, so the doors are drawn in
 * the part above it.
 */
@Composable
fun CanvassMapView(viewModel: CanvassViewModel, hasLocationPermission: Boolean, modifier: Modifier = Modifier) {
    val households = viewModel.households
    // Without permission, a known location is ignored. The map then centres on the first
    // household, or on 0,0 when there are none.
    val user = viewModel.userLocation.takeIf { hasLocationPermission }
    val lat0 = user?.latitude ?: households.firstOrNull()?.lat ?: 0.0
    val lng0 = user?.longitude ?: households.firstOrNull()?.lng ?: 0.0
    // The farthest door from the centre sets the scale, so every door fits with a margin.
    val span = households.flatMap { listOf(abs(it.lat - lat0), abs(it.lng - lng0)) }.maxOrNull()?.takeIf { it > 0 } ?: 0.001
    // The proximity highlight takes precedence. The closest household is only the fallback.
    val nearestId = viewModel.proximityHighlightId ?: viewModel.closestHousehold?.id

    BoxWithConstraints(modifier.background(ThresholdColors.canvassMapBase)) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }
        // 58% is the part of the height above the panel that covers the lower 42%.
        val visibleH = with(density) { maxHeight.toPx() } * 0.58f
        // This is half the smaller of the width and the visible height less 64dp, then 85% of that
        // per span. For example, 1000px and 800px give 340px across 0.003°, or about 113,333px per
        // degree. Latitude and longitude share this one scale.
        val scale = (minOf(w, visibleH - with(density) { 64.dp.toPx() }) / 2f) * 0.85f / span.toFloat()
        // The centre sits halfway down the visible part, moved down by half of the 64dp.
        val centre = Offset(w / 2f, with(density) { 64.dp.toPx() } / 2f + visibleH / 2f)
        // Latitude is subtracted because screen y grows downward, so north is drawn up.
        fun project(lat: Double, lng: Double) = Offset(centre.x + ((lng - lng0) * scale).toFloat(), centre.y - ((lat - lat0) * scale).toFloat())

        Canvas(Modifier.fillMaxSize()) {
            // The rings have radii of 1/7, 2/7 and 3/7 of the width around the centre. They do not
            // follow the map scale.
            for (i in 1..3) drawCircle(Color.White.copy(alpha = 0.06f), radius = w * i / 7f, center = centre, style = Stroke(1f))
            if (user != null) {
                val p = project(user.latitude, user.longitude)
                // A white 11px disc under a blue 8px disc leaves a 3px white border. These radii
                // are pixels, not dp.
                drawCircle(Color.White, 11f, p)
                drawCircle(ThresholdColors.canvassBlue, 8f, p)
            }
        }
        // The pins are composed after the Canvas, so they draw above it and receive the taps.
        households.forEach { household ->
            val isNearest = household.id == nearestId
            MapPin(
                project(household.lat, household.lng),
                household.canvassStatus.color,
                highlighted = isNearest || household.id == viewModel.selectedHouseholdId,
                description = "Door ${household.fullName}",
                onClick = {
                    viewModel.selectHousehold(household.id)
                    viewModel.scrollToHousehold(household.id)
                },
                ringColor = if (isNearest) ThresholdColors.canvassOrange else Color.White,
            )
        }
        households.firstOrNull { it.id == viewModel.selectedHouseholdId }?.let { selected ->
            val p = project(selected.lat, selected.lng)
            Text(
                selected.calloutLabel,
                color = ThresholdColors.canvassInk,
                fontSize = 12.sp,
                modifier = Modifier
                    .offset(x = with(density) { (p.x + 14f).toDp() }, y = with(density) { (p.y - 30f).toDp() })
                    .clip(RoundedCornerShape(6.dp))
                    .background(ThresholdColors.canvassPaper)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // The notice is drawn over the map. The doors are still placed, around the first
        // household.
        if (!hasLocationPermission) {
            Text(
                "Location is off: allow it to see the doors around you.",
                color = ThresholdColors.canvassControlInk,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
        }
    }
}
