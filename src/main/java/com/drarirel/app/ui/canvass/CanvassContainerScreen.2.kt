package com.drarirel.app.ui.canvass

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.MobileLog
import com.drarirel.app.viewmodels.CanvassViewModel

/**
 * Shows knocked against total as "knocked / total" with a "Doors" label; neither value is checked
 * against the other, so knocked may exceed total.
 */
@Composable
private fun DoorCountPill(
    knocked: Int,
    total: Int,
    onInfoClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Order matters: clickable sits after clip, so the ripple stays inside the rounded corners.
    // Alpha is applied after the border and background, so a disabled pill fades as a whole, not
    // only its content.
    Row(
        modifier = modifier
            .shadow(5.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(ThresholdColors.canvassPaper)
            .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onInfoClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "$knocked / $total",
            color = ThresholdColors.canvassInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text(
            text = "Doors",
            color = ThresholdColors.canvassMutedInk,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

@Composable
private fun PillIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // The size is set before shadow and clip, so the 12dp rounded background is drawn over exactly
    // 34dp. Alpha comes last so the whole button dims when disabled, not only the icon.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(34.dp)
            .shadow(5.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassPaper)
            .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(12.dp))
            .alpha(if (enabled) 1f else 0.45f),
        enabled = enabled
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(15.dp),
            tint = ThresholdColors.canvassInk
        )
    }
}

// Stores whether fine or coarse location was granted and starts location updates when it was.
private fun onLocationPermissionResult(
    viewModel: CanvassViewModel,
    hasLocationPermissionState: MutableState<Boolean>,
    permissions: Map<String, Boolean>
) {
    var hasLocationPermission by hasLocationPermissionState
    // A map missing a permission, or holding false for it, counts as not granted. The result is
    // true if either fine or coarse is true, so coarse-only still starts location updates.
    hasLocationPermission =
        permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    // The log keeps fine and coarse as separate flags, so a coarse-only grant can be told apart
    // from a full grant.
    MobileLog.i(
        "CanvassLocation",
        "canvass_location_permission_result",
        mapOf(
            "has_fine_permission" to (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true),
            "has_coarse_permission" to (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true),
            "has_location" to hasLocationPermission
        )
    )
    // Updates start only when the result is true; a denial just records false and never stops
    // updates that are already running.
    if (hasLocationPermission) {
        viewModel.startLocationUpdates()
    }
}
