/*
 * Wraps Compose's FlowRow so children wrap onto new lines, with one spacing value used for both
 * the gap between items and the gap between rows.
 */
package com.drarirel.app.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ThresholdFlowLayout(
    modifier: Modifier = Modifier,
    spacing: Int = 6,
    content: @Composable () -> Unit
) {
    // The Int spacing is turned into dp, so the default 6 gives 6.dp on both axes.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.dp),
        verticalArrangement = Arrangement.spacedBy(spacing.dp)
    ) {
        content()
    }
}
