package com.drarirel.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.drarirel.app.ui.shared.CosmicBackground
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel

/**
 * Hosts the home screen's pull-to-refresh layout. The MutableState parameters are owned by the
 * caller, which reads the flags set here.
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
    showCampaignPicker: MutableState<Boolean>,
    showQuickAdd: MutableState<Boolean>
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first so it sits behind the refresh box and fills the area under the system bars.
        CosmicBackground()

        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                if (!isRefreshing.value) {
                    // The flag is set before the load starts so the indicator shows at once;
                    // nothing here sets it back to false.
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
                showCampaignPicker = showCampaignPicker,
                showQuickAdd = showQuickAdd
            )
        }
    }

}
