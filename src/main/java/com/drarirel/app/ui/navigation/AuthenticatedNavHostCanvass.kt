/*
 * Renders the canvass route. It gathers campaign and volunteer details from the auth view model
 * and passes them, with a canvass view model and the shared contacts view model, to the canvass
 * screen. When that screen asks to add a contact, it overlays a Quick Add dialog. The coach
 * callback sets the coach-tab flag it was given before popping back, so the flag is already set
 * when the previous destination composes again.
 */
package com.drarirel.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drarirel.app.ui.canvass.CanvassContainerScreen
import com.drarirel.app.ui.contacts.QuickAddDialog
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.CanvassViewModel
import com.drarirel.app.viewmodels.ContactsViewModel

internal class AuthenticatedNavHostCanvass(
    private val authVM: AuthViewModel,
    private val contactsVM: ContactsViewModel,
    private val rootNavController: NavHostController,
    private val requestCoachTab: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no owner passed, viewModel() scopes to the current ViewModelStoreOwner, which for a
        // NavHost destination is the back stack entry, so canvass state lasts while this route
        // stays on the stack.
        val canvassVM = viewModel<CanvassViewModel>()
        val config = authVM.campaignConfig
        val canvassScript = config?.aiContext?.canvassScript
        // Falls back from the candidate name to the campaign name, then to an empty string, so a
        // config with only a name still shows that name.
        val candidateName = config?.candidateName ?: config?.name ?: ""
        val surveyQuestions = config?.getResolvedSurveyQuestions() ?: emptyList()
        val volunteerName = authVM.user?.name ?: ""
        // Prefers the config name, then the active membership's campaign name, then an empty
        // string.
        val campaignName = config?.name ?: authVM.activeMembership?.campaignName ?: ""
        // Ask the main tabs to open the coach tab, then leave the canvass flow
        val onCoachTab: () -> Unit = remember(rootNavController) { {
            requestCoachTab.value = true
            rootNavController.popBackStack()
        } }
        // Remembered against the controller so the screen gets the same lambda across
        // recompositions.
        val onClose: () -> Unit = remember(rootNavController) { { rootNavController.popBackStack() } }
        // Someone met at the door is added through Quick Add, with the address of the door the
        // volunteer stands at, and then shows among the nearby contacts.
        val showQuickAdd = remember { mutableStateOf(false) }
        CanvassContainerScreen(
            viewModel = canvassVM, contactsViewModel = contactsVM, scriptConfig = canvassScript, candidateName = candidateName,
            volunteerName = volunteerName, surveyQuestions = surveyQuestions, assignedTo = volunteerName, campaignName = campaignName,
            onAddContact = { showQuickAdd.value = true }, onOpenCoach = onCoachTab, onBack = onClose,
        )
        if (showQuickAdd.value) {
            // Uses the household whose id matches the selected id; if none matches, including when
            // nothing is selected, it falls back to the closest household, and the address, city
            // and zip stay null if that is also null.
            val door = canvassVM.households.firstOrNull { it.id == canvassVM.selectedHouseholdId } ?: canvassVM.closestHousehold
            // Saving turns a blank phone into null, drops ages of zero or less, tags the entry
            // method as canvass, then reloads nearby contacts from the contacts list; matching
            // uses the config state or PA when there is none; picking from the phone book closes
            // the dialog before navigating.
            QuickAddDialog(
                onDismiss = { showQuickAdd.value = false },
                onSaveContact = { firstName, lastName, phone, roughAge, category ->
                    contactsVM.addContact(
                        firstName = firstName, lastName = lastName, phone = phone.ifBlank { null },
                        address = door?.address, city = door?.city, zip = door?.zip, age = roughAge.takeIf { it > 0 },
                        category = category, entryMethod = "canvass",
                    )
                    canvassVM.loadNearbyContacts(contactsVM.personEntries)
                },
                onTriggerMatching = { contactsVM.runMatching(config?.state ?: "PA") },
                onPickContact = { showQuickAdd.value = false; rootNavController.navigate(ThresholdRoutes.PHONE_BOOK_PICKER) },
            )
        }
    }
}
