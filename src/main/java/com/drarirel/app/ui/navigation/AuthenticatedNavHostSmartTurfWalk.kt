/*
 * Renders the walk for one turf event, taking the event id from the back stack entry's arguments.
 */
package com.drarirel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarirel.app.ui.smartturf.SmartTurfWalkScreen

internal class AuthenticatedNavHostSmartTurfWalk(
    private val rootNavController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no eventId argument, nothing is composed and the back callback is never created.
        val eventId = backStackEntry.arguments?.getString("eventId")
        if (eventId != null) {
            // Created inside the branch, so it exists only while an event id is present.
            val onBack: () -> Unit = remember(rootNavController) { { rootNavController.popBackStack() } }
            SmartTurfWalkScreen(eventId, onBack)
        }
    }
}
