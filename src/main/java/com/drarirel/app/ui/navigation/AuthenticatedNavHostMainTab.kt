package com.drarirel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ChatViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.MessagingViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

/**
 * Renders the main tab screen from shared view models; the coach-tab flag is shared with the
 * canvass route, which sets it before popping back here.
 */
internal class AuthenticatedNavHostMainTab(
    private val authVM: AuthViewModel,
    private val contactsVM: ContactsViewModel,
    private val chatVM: ChatViewModel,
    private val messagingVM: MessagingViewModel,
    private val nearbyVM: NearbyViewModel,
    private val rootNavController: NavHostController,
    private val requestCoachTab: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val authModel = this.authVM
        val contactsModel = this.contactsVM
        val chatModel = this.chatVM
        val messagingModel = this.messagingVM
        val nearbyModel = this.nearbyVM
        // Read during composition, so any change to the flag recomposes this screen with the new
        // value.
        val coachTabRequested = this.requestCoachTab.value
        // Clears the coach-tab request raised from the canvass flow
        val onCoachTabReset = remember { { this.requestCoachTab.value = false } }
        val navController = this.rootNavController
        // Keyed on the controller so the lambdas keep their identity across recompositions and
        // only change if the controller does.
        val onCanvass = remember(navController) { { navController.navigate("canvass") } }
        val onPhoneBookPicker = remember(navController) { { navController.navigate("phone_book_picker") } }
        val onSmartTurf = remember(navController) { { navController.navigate(ThresholdRoutes.SMART_TURF_EVENTS) } }
        MainTabScreen(authModel, contactsModel, chatModel, messagingModel, nearbyModel, coachTabRequested, onCoachTabReset, onCanvass, onPhoneBookPicker, onSmartTurf)
    }
}
