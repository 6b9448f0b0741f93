package com.drarirel.app.ui.canvass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.CanvassViewModel

@Composable
internal fun ListInfoSheet(
    viewModel: CanvassViewModel,
    assignedTo: String,
    campaignName: String,
    onSyncNow: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dataSource = viewModel.householdDataSource
    // Both labels switch on the same check, so a sample list never claims to have been synced; any
    // other data source gets the sync wording.
    val syncLabel = if (dataSource == CanvassViewModel.HouseholdDataSource.SAMPLE) "Sample Loaded" else "Last Synced"
    val refreshLabel = if (dataSource == CanvassViewModel.HouseholdDataSource.SAMPLE) "Reload Sample" else "Sync Now"

    val knocked = viewModel.knockedDoorsCount
    val total = viewModel.stats.total
    // Guards the empty list: with zero total doors the ring shows no fill instead of dividing by
    // zero. Example: 30 knocked of 120 gives 0.25, a quarter arc.
    val progress = if (total > 0) knocked.toFloat() / total.toFloat() else 0f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ThresholdColors.canvassSurface)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "List Info",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = ThresholdColors.canvassInk
        )

        Spacer(Modifier.height(24.dp))

        // Progress Ring
        Box(contentAlignment = Alignment.Center) {
            // Always full (1f) at 16% alpha, this acts as the background track for the progress
            // arc drawn next; both share size and stroke so they line up exactly.
            CircularProgressIndicator(
                progress = { 1f },
                modifier = Modifier.size(120.dp),
                color = ThresholdColors.canvassBlue.copy(alpha = 0.16f),
                strokeWidth = 10.dp,
                strokeCap = StrokeCap.Round
            )
            // Drawn over the full-circle ring above, so the filled arc reads against a faint track
            // of the same blue; order matters because later children draw on top.
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(120.dp),
                color = ThresholdColors.canvassBlue,
                strokeWidth = 10.dp,
                strokeCap = StrokeCap.Round
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "$knocked",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = ThresholdColors.canvassInk
                )
                Text(
                    text = "of $total",
                    fontSize = 14.sp,
                    color = ThresholdColors.canvassMutedInk
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // Info rows
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ThresholdColors.canvassPaper)
                .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(16.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            InfoRow("Total Doors", "$total")
            // The caption spells out that knocked counts doors with any outcome, which is wider
            // than reached below.
            InfoRow("Knocked", "$knocked", caption = "Knocked = doors with any outcome recorded")
            InfoRow("Reached", "${viewModel.stats.reachedTotal}", caption = "Reached = doors where you spoke with someone")
            InfoRow("Knocked Today", "${viewModel.stats.knockedToday}")
            InfoRow("Active Volunteers", "${viewModel.stats.activeVolunteers}")

            Divider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = ThresholdColors.canvassLine
            )

            // Blank or whitespace-only names show a dash so the row never looks empty.
            InfoRow("Assigned To", assignedTo.ifBlank { "—" })
            InfoRow("Campaign", campaignName.ifBlank { "—" })
            // Label, detail and sync note all come from the same data source value, so the three
            // lines below stay consistent with each other.
            InfoRow("List Source", dataSource.label)
            Text(
                dataSource.detail,
                modifier = Modifier.fillMaxWidth(),
                color = ThresholdColors.canvassMutedInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            Divider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = ThresholdColors.canvassLine
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ThresholdColors.canvassMutedInk
                )
                Spacer(Modifier.width(8.dp))
                Text(syncLabel, fontSize = 15.sp, color = ThresholdColors.canvassMutedInk)
                // Weighted spacer takes all leftover width, pushing the status dot and time to the
                // right edge of the row.
                Spacer(Modifier.weight(1f))
                // The status dot is always green, whether or not a sync has ever happened.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E))
                )
                Spacer(Modifier.width(6.dp))
                // A null sync time shows "Never" rather than an empty slot.
                Text(
                    viewModel.lastSyncTime ?: "Never",
                    fontSize = 15.sp,
                    color = ThresholdColors.canvassInk,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                dataSource.syncLabel,
                modifier = Modifier.fillMaxWidth(),
                color = ThresholdColors.canvassMutedInk,
                fontSize = 12.sp
            )
        }

        Spacer(Modifier.height(16.dp))

        // Border is applied as a modifier and the shape is passed separately; both use the same
        // 12dp corner so the outline follows the button edge.
        Button(
            onClick = onSyncNow,
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThresholdColors.canvassPaper,
                contentColor = ThresholdColors.canvassBlue
            )
        ) {
            // Decorative icon; the text beside it carries the meaning, so no content description.
            Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(refreshLabel, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(8.dp))

        TextButton(
            onClick = onDismiss,
            content = { Text("Close") }
        )
    }
}
