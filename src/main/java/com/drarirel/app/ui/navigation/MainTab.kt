package com.drarirel.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each route here matches a constant in ThresholdRoutes; SCAN is the only tab whose route sits
 * outside the "main/" prefix.
 */
enum class MainTab(
    val route: String,
    val label: String,
    val navLabel: String,
    val icon: ImageVector,
) {
    HOME("main/home", "Home", "Home", Icons.Filled.Home),
    PEOPLE("main/people", "People", "People", Icons.Filled.People),
    SCAN("scan", "Scan", "Scan", Icons.Filled.CameraAlt),
    COACH("main/coach", "Coach", "Coach", Icons.Filled.AutoAwesome),
    MESSAGES("main/messages", "Messages", "Messages", Icons.AutoMirrored.Filled.Chat),
}
