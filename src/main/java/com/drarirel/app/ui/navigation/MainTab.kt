/*
 * Defines the fixed set of main tabs, each pairing a route string with two display labels and an
 * icon.
 */
package com.drarirel.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * label and navLabel hold the same text for every entry here.
 */
enum class MainTab(
    val route: String,
    val label: String,
    val navLabel: String,
    val icon: ImageVector,
) {
    HOME(ThresholdRoutes.HOME, "Home", "Home", Icons.Filled.Home),
    PEOPLE(ThresholdRoutes.PEOPLE, "People", "People", Icons.Filled.People),
    /**
     * SCAN uses a literal route, not a ThresholdRoutes constant, so it sits outside the main/
     * prefix that the other four tabs share.
     */
    SCAN("scan", "Scan", "Scan", Icons.Filled.CameraAlt),
    COACH(ThresholdRoutes.COACH, "Coach", "Coach", Icons.Filled.AutoAwesome),
    MESSAGES(ThresholdRoutes.MESSAGES, "Messages", "Messages", Icons.AutoMirrored.Filled.Chat),
}
