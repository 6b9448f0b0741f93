package com.drarirel.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.drarirel.app.ui.chat.CoachScreen
import com.drarirel.app.ui.home.HomeScreen
import com.drarirel.app.ui.messaging.MessagesScreen
import com.drarirel.app.ui.scan.ScanScreen
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ChatViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.MessagingViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

/** The signed-in app: a bottom bar over [MainTab.entries] and the selected tab's screen. */
@Composable
fun MainTabScreen(
    authVM: AuthViewModel,
    contactsVM: ContactsViewModel,
    chatVM: ChatViewModel,
    messagingVM: MessagingViewModel,
    nearbyVM: NearbyViewModel,
    coachTabRequested: Boolean,
    onCoachTabReset: () -> Unit,
    onCanvass: () -> Unit,
    onPhoneBookPicker: () -> Unit,
    onSmartTurf: () -> Unit,
) {
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    // The canvass screen's coach jump lands here once; the request is then cleared.
    LaunchedEffect(coachTabRequested) {
        if (coachTabRequested) {
            selectedTab = MainTab.COACH
            onCoachTabReset()
        }
    }
    Scaffold(
        containerColor = ThresholdColors.vcBg,
        bottomBar = {
            NavigationBar(containerColor = ThresholdColors.vcBgCard) {
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { selectedTab = tab },
                        icon = {
                            val unread = messagingVM.totalUnread
                            if (tab == MainTab.MESSAGES && unread > 0) {
                                BadgedBox(badge = { Badge { Text("$unread") } }) { Icon(tab.icon, contentDescription = null) }
                            } else {
                                Icon(tab.icon, contentDescription = null)
                            }
                        },
                        label = { Text(tab.navLabel) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.White,
                            selectedTextColor = Color.White,
                            indicatorColor = ThresholdColors.vcPurple,
                            unselectedIconColor = ThresholdColors.vcSlate,
                            unselectedTextColor = ThresholdColors.vcSlate,
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().background(ThresholdColors.vcBg).padding(innerPadding)) {
            when (selectedTab) {
                MainTab.HOME -> HomeScreen(authVM, contactsVM, onCanvass, onPhoneBookPicker, onSmartTurf)
                MainTab.PEOPLE -> PeopleScreen(authVM, contactsVM, nearbyVM)
                MainTab.SCAN -> ScanScreen(authVM)
                MainTab.COACH -> CoachScreen(chatVM)
                MainTab.MESSAGES -> MessagesScreen(messagingVM)
            }
        }
    }
}
