/*
 * Builds the app's root composable, which shows the splash, the sign-in screens or the signed-in
 * navigation graph depending on AuthViewModel's state. Five view models are created once here, and
 * the main and canvass routes receive these same instances. Effects keyed on authentication, the
 * campaign config, the stored-session flag and the active campaign id handle several jobs: the
 * notification permission, the global script config, forced sign-out and reloading data for each
 * campaign. The phone book picker route turns the picked people into contacts through
 * ContactsViewModel and then pops back.
 */
package com.drarirel.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.ui.contacts.PhoneBookPickerScreen
import com.drarirel.app.ui.auth.AuthScreen
import com.drarirel.app.ui.auth.SplashScreen
import com.drarirel.app.ui.navigation.AuthenticatedNavHostCanvass
import com.drarirel.app.ui.navigation.AuthenticatedNavHostMainTab
import com.drarirel.app.ui.navigation.AuthenticatedNavHostSmartTurfEvents
import com.drarirel.app.ui.navigation.AuthenticatedNavHostSmartTurfWalk
import com.drarirel.app.ui.navigation.ThresholdRoutes
import com.drarirel.app.ui.theme.ThresholdTheme
import com.drarirel.app.util.ConversationScripts
import com.drarirel.app.util.PhoneBookService
import com.drarirel.app.util.PushNotificationManager
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ChatViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.MessagingViewModel
import com.drarirel.app.viewmodels.NearbyViewModel
import kotlinx.coroutines.launch

/**
 * The app's root: a splash while a saved session is checked, the sign-in steps until the user is
 * authenticated, then the signed-in screens. The shared view models live as long as the activity.
 */
@Composable
fun MainScaffold(navController: NavHostController) {
    ThresholdTheme {
        val authVM: AuthViewModel = viewModel()
        val contactsVM: ContactsViewModel = viewModel()
        val chatVM: ChatViewModel = viewModel()
        val messagingVM: MessagingViewModel = viewModel()
        val nearbyVM: NearbyViewModel = viewModel()
        // One mutable flag is handed to both the main-tab and canvass graphs, so a change made
        // from either route is seen by the other; remember keeps it across recompositions only.
        val requestCoachTab = remember { mutableStateOf(false) }

        // Keyed on Unit, so the session check runs once each time this composable enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) { authVM.checkExistingSession() }
        // Once signed in, notifications are asked for where the platform needs it (Android 13+);
        // the answer, or a grant where none is needed, starts the push registration.
        val context = LocalContext.current
        // The launcher must be registered during composition, so it is created on every path
        // before the effect below can call launch on it.
        val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            PushNotificationManager.onPermissionResult(granted)
        }
        // Reruns whenever isAuthenticated flips. A flip to false returns at once, so signing out
        // asks for nothing, and signing in again asks again if the permission is still missing.
        LaunchedEffect(authVM.isAuthenticated) {
            if (!authVM.isAuthenticated) return@LaunchedEffect
            if (PushNotificationManager.hasNotificationPermission(context)) {
                PushNotificationManager.onPermissionResult(true)
            } else {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Copies the config into the global ConversationScripts holder each time
        // authVM.campaignConfig changes to an unequal value.
        LaunchedEffect(authVM.campaignConfig) { ConversationScripts.campaignConfig = authVM.campaignConfig }

        // A 401 anywhere clears the stored session (ApiClient); the signed-in app then signs out.
        val hasSession by TokenManager.hasSession.collectAsState()
        // Keyed on both values so a change in either re-checks. Losing the stored session while
        // signed in calls signOut. With no session before sign-in (both false), nothing happens.
        LaunchedEffect(hasSession, authVM.isAuthenticated) {
            if (authVM.isAuthenticated && !hasSession) authVM.signOut()
        }
        // The shared view models hold one campaign's data: when the active campaign changes (a
        // switch, a sign-in, or signing out) they drop what they hold and load the new campaign's.
        val activeCampaignId = authVM.activeMembership?.campaignId
        // Holds the campaign id the view models were last reset for. It starts at the id seen on
        // first composition, so the effect's first run finds the two equal and clears nothing.
        val shownCampaignId = remember { mutableStateOf(activeCampaignId) }
        LaunchedEffect(activeCampaignId) {
            // Example: signed out (null), then signing in to campaign A gives null != A, so
            // everything is cleared and A's contacts, chat history and channels load. Going A to B
            // and back to A reloads A each time.
            if (shownCampaignId.value == activeCampaignId) return@LaunchedEffect
            shownCampaignId.value = activeCampaignId
            contactsVM.clearAllState()
            chatVM.clearForCampaignSwitch()
            messagingVM.clearForCampaignSwitch()
            nearbyVM.clearForCampaignSwitch()
            // Signing out makes the id null, so the view models are cleared and nothing is loaded.
            // NearbyViewModel is cleared but not reloaded here.
            if (activeCampaignId != null) {
                contactsVM.loadContacts()
                chatVM.loadHistory()
                messagingVM.loadChannels()
            }
        }

        when {
            // Order matters: the splash wins even when isAuthenticated is already true, so the
            // signed-in graph is never built during the session check.
            authVM.isCheckingSession -> SplashScreen()
            !authVM.isAuthenticated -> AuthScreen(authVM)
            else -> NavHost(navController = navController, startDestination = ThresholdRoutes.MAIN) {
                composable(ThresholdRoutes.MAIN) {
                    // Each AuthenticatedNavHost* call returns a function of the destination's
                    // scope and back-stack entry, invoked at once with this and it.
                    AuthenticatedNavHostMainTab(authVM, contactsVM, chatVM, messagingVM, nearbyVM, navController, requestCoachTab)(this, it)
                }
                composable(ThresholdRoutes.CANVASS) {
                    AuthenticatedNavHostCanvass(authVM, contactsVM, navController, requestCoachTab)(this, it)
                }
                composable(ThresholdRoutes.SMART_TURF_EVENTS) { AuthenticatedNavHostSmartTurfEvents(navController)(this, it) }
                // The walk route declares eventId as a string argument, so
                // ThresholdRoutes.SMART_TURF_WALK has to carry a matching {eventId} placeholder
                // for navigation to resolve it.
                composable(
                    ThresholdRoutes.SMART_TURF_WALK,
                    arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
                ) { AuthenticatedNavHostSmartTurfWalk(navController)(this, it) }
                composable(ThresholdRoutes.PHONE_BOOK_PICKER) {
                    // PhoneBookService is remembered, so recompositions of this destination reuse
                    // one instance built from the activity context.
                    PhoneBookPickerScreen(
                        phoneBookService = remember { PhoneBookService(context) },
                        onSelect = { picked ->
                            // The picked people become contacts, saved in the contacts view model's
                            // scope; the list shows each once it is saved.
                            contactsVM.viewModelScope.launch {
                                // People are passed to addContact one at a time in pick order,
                                // each with category ORGANIZING_SPREADSHEET and entry method
                                // phone_book. The launch runs in viewModelScope, so saving goes on
                                // after popBackStack, which runs right after the launch, has left
                                // this screen.
                                picked.forEach { person ->
                                    contactsVM.addContact(
                                        firstName = person.firstName,
                                        lastName = person.lastName,
                                        phone = person.phone,
                                        address = person.address,
                                        city = person.city,
                                        zip = person.zip,
                                        category = RelationshipCategory.ORGANIZING_SPREADSHEET,
                                        entryMethod = "phone_book",
                                    )
                                }
                            }
                            navController.popBackStack()
                        },
                        onDismiss = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}
