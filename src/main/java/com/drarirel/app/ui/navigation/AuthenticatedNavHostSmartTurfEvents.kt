/*
 * Renders the list of turf events and turns a chosen event into navigation to its walk route.
 */
package com.drarirel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarirel.app.ui.smartturf.SmartTurfEventsScreen

internal class AuthenticatedNavHostSmartTurfEvents(
    private val rootNavController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Builds the route by concatenation, so event e42 opens smart_turf/walk/e42, and the walk
        // destination reads it back as eventId.
        val onEventSelected: (String) -> Unit = remember(rootNavController) { { eventId ->
            rootNavController.navigate("smart_turf/walk/" + eventId)
        } }
        val onBack: () -> Unit = remember(rootNavController) { { rootNavController.popBackStack() } }
        SmartTurfEventsScreen(onEventSelected, onBack)
    }
}
