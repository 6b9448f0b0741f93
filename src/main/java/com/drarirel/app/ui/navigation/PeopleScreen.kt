package com.drarirel.app.ui.navigation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.ui.contacts.PhoneBookPickerScreen
import com.drarirel.app.ui.contacts.QuickAddDialog
import com.drarirel.app.ui.contacts.WizardEntry
import com.drarirel.app.ui.contacts.WizardScreen
import com.drarirel.app.ui.nearby.NearbyDetailSelection
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.PhoneBookService
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.ContactsViewModel.MatchingFeedback
import com.drarirel.app.viewmodels.NearbyViewModel

/**
 * The People tab: the state [PeopleScreenContent] renders (People list or Nearby), the Quick Add
 * and Wizard dialogs it raises, and the detail sheet of a nearby voter.
 */
@Composable
fun PeopleScreen(
    authVM: AuthViewModel,
    contactsVM: ContactsViewModel,
    nearbyVM: NearbyViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val campaignState = authVM.campaignConfig?.state ?: "PA"
    val listSearchText = remember { mutableStateOf("") }
    val selectedMode = remember { mutableIntStateOf(0) }
    val showAddMenu = remember { mutableStateOf(false) }
    val showQuickAdd = remember { mutableStateOf(false) }
    val showWizard = remember { mutableStateOf(false) }
    val nearbyBridgeInFlightVoterIds = remember { mutableSetOf<String>() }
    val selectedNearbyDetailSelection = remember { mutableStateOf<NearbyDetailSelection?>(null) }
    val hasNearbyLocationPermission = remember {
        mutableStateOf(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            },
        )
    }
    // "Near me" asks for the location first; once granted, the search runs at the device's position.
    val nearbyPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        hasNearbyLocationPermission.value = results.values.any { it }
        if (hasNearbyLocationPermission.value) {
            nearbyVM.searchByCurrentLocation(campaignState, contactsVM.personEntries, contactsVM.matchResults)
        }
    }

    LaunchedEffect(Unit) {
        if (!contactsVM.hasLoadedOnce) contactsVM.loadContacts()
    }

    Scaffold(containerColor = ThresholdColors.vcBg) { innerPadding ->
        PeopleScreenContent(
            listSearchText, contactsVM, nearbyVM, authVM, context, scope, campaignState, nearbyPermissionLauncher,
            nearbyBridgeInFlightVoterIds, selectedMode, showAddMenu, showQuickAdd, showWizard, listOf("People", "Nearby"),
            hasNearbyLocationPermission, selectedNearbyDetailSelection,
        )(innerPadding)
    }

    contactsVM.matchingResult?.let { feedback ->
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
            Text(
                matchingFeedbackText(feedback),
                color = Color.White,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThresholdColors.vcBgCard)
                    .clickable { contactsVM.clearMatchingResult() }
                    .padding(14.dp),
            )
        }
    }

    selectedNearbyDetailSelection.value?.let { selection ->
        ModalBottomSheet(
            onDismissRequest = { selectedNearbyDetailSelection.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThresholdColors.vcBg,
        ) {
            PeopleScreenBottomSheetContent(
                selection, contactsVM, selection.voter, nearbyVM, authVM, context, scope,
                nearbyBridgeInFlightVoterIds, selectedNearbyDetailSelection,
            )
        }
    }

    if (showQuickAdd.value) {
        ContactsQuickAdd(contactsVM, campaignState, onDismiss = { showQuickAdd.value = false })
    }
    if (showWizard.value) {
        // The people picked on a page come back to that page; the wizard stays open meanwhile.
        val pickingFor = remember { mutableStateOf<RelationshipCategory?>(null) }
        val imported = remember { mutableStateOf(emptyMap<RelationshipCategory, List<WizardEntry>>()) }
        WizardScreen(
            onDismiss = { showWizard.value = false },
            onFinish = { entriesByCategory ->
                entriesByCategory.forEach { (category, entries) ->
                    entries.filter { it.firstName.isNotBlank() || it.lastName.isNotBlank() }.forEach { entry ->
                        contactsVM.addContact(
                            firstName = entry.firstName.trim(),
                            lastName = entry.lastName.trim(),
                            phone = entry.phone.trim().ifBlank { null },
                            category = category,
                            entryMethod = "wizard",
                        )
                    }
                }
                showWizard.value = false
            },
            onPickContacts = { category -> pickingFor.value = category },
            importedEntries = imported.value,
        )
        pickingFor.value?.let { category ->
            PhoneBookPickerDialog(
                onSelect = { picked ->
                    imported.value = mapOf(category to picked.map { WizardEntry(firstName = it.firstName, lastName = it.lastName, phone = it.phone.orEmpty()) })
                    pickingFor.value = null
                },
                onDismiss = { pickingFor.value = null },
            )
        }
    }
}

/** The phone book picker over what is open (Quick Add, the wizard), which keeps its state meanwhile. */
@Composable
private fun PhoneBookPickerDialog(onSelect: (List<PhoneBookService.PhoneBookContact>) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        PhoneBookPickerScreen(phoneBookService = remember { PhoneBookService(context) }, onSelect = onSelect, onDismiss = onDismiss)
    }
}

/** What a matching run's feedback says to the user (People's banner, Home's quick actions). */
internal fun matchingFeedbackText(feedback: MatchingFeedback): String = when (feedback) {
    is MatchingFeedback.Success -> "Matched ${feedback.matched} of ${feedback.total} contacts to the voter file"
    is MatchingFeedback.Error -> feedback.message
    MatchingFeedback.MissingState -> "Matching needs the campaign's state (two letters)."
    MatchingFeedback.NoUnmatched -> "Everyone is already matched."
}

/** Quick Add as People and Home show it: each saved person becomes a contact; one picked from the phone book fills its fields. */
@Composable
internal fun ContactsQuickAdd(contactsVM: ContactsViewModel, campaignState: String, onDismiss: () -> Unit) {
    val picking = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<PhoneBookService.PhoneBookContact?>(null) }
    QuickAddDialog(
        onDismiss = onDismiss,
        onSaveContact = { firstName, lastName, phone, roughAge, category ->
            // The dialog sends 0 for an age it doesn't know.
            contactsVM.addContact(
                firstName = firstName,
                lastName = lastName,
                phone = phone.ifBlank { null },
                age = roughAge.takeIf { it > 0 },
                category = category,
                entryMethod = "quick_add",
            )
        },
        onTriggerMatching = { contactsVM.runMatching(campaignState) },
        onPickContact = { picking.value = true },
        pickedContact = picked.value,
    )
    if (picking.value) {
        PhoneBookPickerDialog(onSelect = { people -> people.firstOrNull()?.let { picked.value = it }; picking.value = false }, onDismiss = { picking.value = false })
    }
}
