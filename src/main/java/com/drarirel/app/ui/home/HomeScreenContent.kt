/*
 * Builds the Home tab as a transparent Scaffold whose content places a full-screen background
 * behind a pull-to-refresh area, and owns the campaign picker dialog and Quick Add sheet drawn
 * over it. HomeScreen holds three Boolean flags and passes them down. Inner sections set the
 * picker and Quick Add flags to open those overlays, and the overlays clear them to close. A pull
 * sets the refresh flag and asks ContactsViewModel to reload, and an effect keyed on that flag and
 * the loading state clears it once loading is false.
 */
package com.drarirel.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.drarirel.app.ui.navigation.ContactsQuickAdd
import com.drarirel.app.ui.shared.CosmicBackground
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel

/**
 * The Home tab: its content, and the campaign picker and Quick Add that the content raises.
 */
@Composable
fun HomeScreen(
    authVM: AuthViewModel,
    contactsVM: ContactsViewModel,
    onNavigateToCanvass: () -> Unit,
    onImportContacts: () -> Unit,
    onSmartTurf: () -> Unit,
) {
    // These flags survive recomposition only while HomeScreen stays composed, and they start false
    // again if it leaves composition.
    val isRefreshing = remember { mutableStateOf(false) }
    val showCampaignPicker = remember { mutableStateOf(false) }
    val showQuickAdd = remember { mutableStateOf(false) }
    // The refresh indicator stops once the contacts load has ended, also when the load ended
    // before a frame saw it start.
    LaunchedEffect(isRefreshing.value, contactsVM.isLoading) { if (!contactsVM.isLoading) isRefreshing.value = false }

    Scaffold(containerColor = Color.Transparent) { innerPadding ->
        HomeScreenContent(innerPadding, contactsVM, isRefreshing, authVM, onNavigateToCanvass, onImportContacts, onSmartTurf, showCampaignPicker, showQuickAdd)
    }

    // The dialog is composed only while the flag is true, so clearing it in any callback removes
    // the dialog.
    if (showCampaignPicker.value) {
        AlertDialog(
            onDismissRequest = { showCampaignPicker.value = false },
            confirmButton = { TextButton(onClick = { showCampaignPicker.value = false }) { Text("Close") } },
            title = { Text("Switch campaign") },
            text = {
                Column {
                    // A row gets a check mark and bold text when its campaignId matches the active
                    // membership's, and it shows the campaignId when campaignName is null.
                    authVM.memberships.forEach { membership ->
                        val active = membership.campaignId == authVM.activeMembership?.campaignId
                        Text(
                            (if (active) "✓ " else "") + (membership.campaignName ?: membership.campaignId),
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Every row tap closes the picker, but only a different campaign
                                // calls switchCampaign, so tapping the current one just dismisses.
                                showCampaignPicker.value = false
                                if (!active) authVM.switchCampaign(membership.campaignId)
                            }.padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }
    if (showQuickAdd.value) {
        // The sheet gets the campaign config's state, or "PA" when the config or its state is
        // null.
        ContactsQuickAdd(contactsVM, authVM.campaignConfig?.state ?: "PA", onDismiss = { showQuickAdd.value = false })
    }
}

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeScreenContent(
    innerPadding: PaddingValues,
    contactsVM: ContactsViewModel,
    isRefreshing: MutableState<Boolean>,
    authVM: AuthViewModel,
    onNavigateToCanvass: () -> Unit,
    onImportContacts: () -> Unit,
    onSmartTurf: () -> Unit,
    showCampaignPicker: MutableState<Boolean>,
    showQuickAdd: MutableState<Boolean>
) {
    // Only the refresh box takes the Scaffold's inner padding, so the background still fills the
    // whole screen beneath it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CosmicBackground()

        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                if (!isRefreshing.value) {
                    // The guard ignores a second pull while a reload is shown. Setting the flag
                    // before loadContacts changes the effect's key, so HomeScreen's effect can
                    // clear it when loading ends.
                    isRefreshing.value = true
                    contactsVM.loadContacts()
                }
            },
            modifier = Modifier.fillMaxSize().padding(innerPadding)
        ) {
            HomeScreenPullToRefreshContent(
                authVM = authVM,
                contactsVM = contactsVM,
                onNavigateToCanvass = onNavigateToCanvass,
                onImportContacts = onImportContacts,
                onSmartTurf = onSmartTurf,
                showCampaignPicker = showCampaignPicker,
                showQuickAdd = showQuickAdd
            )
        }
    }

}
