package com.drarirel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarirel.app.ui.smartturf.SmartTurfEventsScreen

/**
 * Lists Smart Turf events; picking one pushes the walk route for that event.
 */
internal class AuthenticatedNavHostSmartTurfEvents(
    private val rootNavController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val eventsNavController = this.rootNavController
        val onEventSelected: (String) -> Unit = remember(eventsNavController) { { eventId ->
            this.rootNavController.navigate("smart_turf/walk/" + eventId)
        } }
        val backNavController = this.rootNavController
        val onBack: () -> Unit = remember(backNavController) { { backNavController.popBackStack() } }
        SmartTurfEventsScreen(onEventSelected, onBack)
    }
}
