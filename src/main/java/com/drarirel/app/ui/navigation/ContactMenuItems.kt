/*
 * Renders two entries for an add menu inside a column. Each click first closes the menu by
 * clearing showAddMenu, then opens one flow by setting its own flag: showQuickAdd for the first
 * entry and showWizard for the second. The caller owns all three MutableState flags and reads them
 * to decide what to show. Both entries share the same text and icon colors, so only the label, the
 * icon and the flag they set differ.
 */
package com.drarirel.app.ui.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.drarirel.app.ui.theme.ThresholdColors

/** Items of the add menu: quick add and the full registration wizard. */
@Composable
fun ColumnScope.ContactMenuItems(
    showAddMenu: MutableState<Boolean>,
    showQuickAdd: MutableState<Boolean>,
    showWizard: MutableState<Boolean>,
) {
    // White at 0.96 alpha, computed once and passed to both items' colors.
    val textColor = Color.White.copy(alpha = 0.96f)
    DropdownMenuItem(
        text = { Text("Quick Add (paper)") },
        onClick = { showAddMenu.value = false; showQuickAdd.value = true },
        leadingIcon = {
            Icon(
                Icons.Filled.FormatListBulleted,
                contentDescription = null,
                tint = ThresholdColors.vcPurpleLight,
            )
        },
        colors = MenuDefaults.itemColors(
            textColor = textColor,
            leadingIconColor = ThresholdColors.vcPurpleLight,
        ),
    )
    // The AutoMirrored arrow flips in right-to-left layouts, so it keeps pointing forward.
    DropdownMenuItem(
        text = { Text("Voter Registration (full form)") },
        onClick = { showAddMenu.value = false; showWizard.value = true },
        leadingIcon = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                tint = ThresholdColors.vcPurpleLight,
            )
        },
        colors = MenuDefaults.itemColors(
            textColor = textColor,
            leadingIconColor = ThresholdColors.vcPurpleLight,
        ),
    )
}
