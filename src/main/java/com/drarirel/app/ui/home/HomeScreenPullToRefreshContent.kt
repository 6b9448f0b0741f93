/*
 * Lays out the home sections in a fixed top-to-bottom order inside one vertically scrolling
 * column. It opens no dialogs itself. The campaign switch and Quick Add actions only set flags
 * owned by HomeScreen, which draws the overlays, and the navigation callbacks pass straight
 * through to QuickActions.
 */
package com.drarirel.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drarirel.app.ui.shared.VoterRegistrationLinksSection
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel

/**
 * The scrollable sectional content of the home screen, shown inside the
 * pull-to-refresh box of [HomeScreenContent].
 */
@Composable
internal fun HomeScreenPullToRefreshContent(
    authVM: AuthViewModel,
    contactsVM: ContactsViewModel,
    onNavigateToCanvass: () -> Unit,
    onImportContacts: () -> Unit,
    onSmartTurf: () -> Unit,
    showCampaignPicker: MutableState<Boolean>,
    showQuickAdd: MutableState<Boolean>
) {
    // The vertical scroll lets the enclosing PullToRefreshBox receive the pull through nested
    // scrolling. The padding comes after it so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        WelcomeHeader(authVM = authVM, onSwitchCampaign = { showCampaignPicker.value = true })
        StatsSection(contactsVM, authVM)
        OutcomeSection(contactsVM)

        // State-specific voter registration deep-links.
        val campaignState = authVM.campaignConfig?.state
        // The state is passed as-is, including null, unlike the Quick Add sheet in HomeScreen,
        // which falls back to "PA".
        VoterRegistrationLinksSection(
            campaignState,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        QuickActions(
            contactsVM = contactsVM,
            authVM = authVM,
            onQuickAdd = { showQuickAdd.value = true },
            onNavigateToCanvass = onNavigateToCanvass,
            onImportContacts = onImportContacts,
            onSmartTurf = onSmartTurf
        )
    }
}
