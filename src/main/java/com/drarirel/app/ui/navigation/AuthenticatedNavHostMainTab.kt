/*
 * Renders the main-tab route by handing the shared view models and four callbacks to
 * MainTabScreen. It reads the coach-tab flag and passes it down with a callback that clears it, so
 * a request raised by the canvass route reaches the tabs along with a way to reset it.
 */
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
        // Reading the value during composition makes this route recompose whenever the flag
        // changes, as when the canvass route sets it to true before popping back.
        val coachTabRequested = requestCoachTab.value
        // Clears the coach-tab request raised from the canvass flow
        val onCoachTabReset = remember { { requestCoachTab.value = false } }
        // Each navigation callback is remembered against the controller, so MainTabScreen gets
        // stable lambdas unless the controller changes.
        val onCanvass = remember(rootNavController) { { rootNavController.navigate(ThresholdRoutes.CANVASS) } }
        val onPhoneBookPicker = remember(rootNavController) { { rootNavController.navigate(ThresholdRoutes.PHONE_BOOK_PICKER) } }
        val onSmartTurf = remember(rootNavController) { { rootNavController.navigate(ThresholdRoutes.SMART_TURF_EVENTS) } }
        // Arguments are positional, so their order must match MainTabScreen's parameter list.
        MainTabScreen(authVM, contactsVM, chatVM, messagingVM, nearbyVM, coachTabRequested, onCoachTabReset, onCanvass, onPhoneBookPicker, onSmartTurf)
    }
}
