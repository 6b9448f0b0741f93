package com.drarirel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.ui.navigation.matchingFeedbackText
import com.drarirel.app.ui.navigation.modelActionToUi
import com.drarirel.app.ui.navigation.uiOutreachMethodToModel
import com.drarirel.app.ui.rolodex.RolodexScreen
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.SmsTemplates
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import kotlinx.coroutines.launch

/** The user's first name, the active campaign (a tap switches when there are others) and sign-out. */
@Composable
fun WelcomeHeader(authVM: AuthViewModel, onSwitchCampaign: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Hi, ${authVM.user?.name?.substringBefore(' ').orEmpty()}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            val campaignName = authVM.activeMembership?.campaignName ?: authVM.campaignConfig?.name ?: ""
            Text(
                if (authVM.memberships.size > 1) "$campaignName  ▾" else campaignName,
                color = ThresholdColors.vcSlate,
                fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = authVM.memberships.size > 1, onClick = onSwitchCampaign),
            )
        }
        IconButton(onClick = { authVM.signOut() }) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out", tint = ThresholdColors.vcSlate)
        }
    }
}

@Composable
private fun StatCard(label: String, value: Int, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(ThresholdColors.vcBgCard)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(12.dp),
    ) {
        Text("$value", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ThresholdColors.vcSlate, fontSize = 12.sp)
    }
}

/**
 * The user's counts: their people (a tap opens the Rolodex of those not reached yet), contacted,
 * conversations and supporters, and their matched people by how often they vote.
 */
@Composable
fun StatsSection(contactsVM: ContactsViewModel, authVM: AuthViewModel) {
    var showRolodex by remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard("People", contactsVM.rolodexedCount, Modifier.weight(1f)) { showRolodex = true }
            StatCard("Contacted", contactsVM.totalContacted, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard("Conversations", contactsVM.conversationsCount, Modifier.weight(1f))
            StatCard("Supporters", contactsVM.totalSupporters, Modifier.weight(1f))
        }
        val segments = contactsVM.segmentedResults
        Text(
            "Regular ${segments.superVoters.size} · Sometimes ${segments.sometimesVoters.size} · " +
                "Rarely ${segments.rarelyVoters.size} · Unmatched ${segments.unmatched.size}",
            color = ThresholdColors.vcSlate,
            fontSize = 13.sp,
        )
    }
    if (showRolodex) RolodexDialog(contactsVM, authVM) { showRolodex = false }
}

/** The Rolodex over the whole screen: one card per person not reached yet, saved as outreach. */
@Composable
private fun RolodexDialog(contactsVM: ContactsViewModel, authVM: AuthViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // People added since the last load have no action item yet: the server's list has them.
    LaunchedEffect(Unit) { contactsVM.loadContacts() }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(ThresholdColors.vcBg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Rolodex", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(16.dp))
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White) }
            }
            RolodexScreen(
                actionItems = contactsVM.actionPlanState.map(::modelActionToUi),
                hasContacts = contactsVM.personEntries.isNotEmpty(),
                onCallContact = { _, phone -> SmsTemplates.openCall(context, phone) },
                onTextContact = { contactId, phone ->
                    val person = contactsVM.personEntries.firstOrNull { it.id == contactId }
                    SmsTemplates.openSms(
                        context, phone, person?.firstName.orEmpty(), authVM.user?.name ?: "", contactsVM.matchResult(contactId)?.segment,
                        authVM.campaignConfig?.electionDate, authVM.campaignConfig?.customSmsTemplate,
                    )
                },
                surveyQuestions = authVM.campaignConfig?.getResolvedSurveyQuestions() ?: emptyList(),
                onSaveOutreach = { contactId, method, outcome, notes, volunteerInterest, surveyAnswers, followUpDate ->
                    scope.launch {
                        contactsVM.updateAction(
                            contactId = contactId,
                            contacted = true,
                            outreachMethod = uiOutreachMethodToModel(method),
                            contactOutcome = ContactOutcome.entries.firstOrNull { it.name == outcome.name },
                            notes = notes.ifBlank { null },
                            volunteerInterest = volunteerInterest,
                            surveyResponses = surveyAnswers.takeIf { it.isNotEmpty() },
                            followUpDate = followUpDate,
                        )
                    }
                },
            )
        }
    }
}

/** How the people the user reached answered, one count per outcome. */
@Composable
fun OutcomeSection(contactsVM: ContactsViewModel) {
    val counts = contactsVM.actionPlanState.mapNotNull { it.contactOutcome }.groupingBy { it }.eachCount()
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Outcomes", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        ContactOutcome.entries.forEach { outcome ->
            Row(Modifier.fillMaxWidth()) {
                Text(outcome.displayName, color = ThresholdColors.vcSlate, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("${counts[outcome] ?: 0}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Quick add, canvassing, importing from the phone book, and matching people not matched yet. */
@Composable
fun QuickActions(
    contactsVM: ContactsViewModel,
    authVM: AuthViewModel,
    onQuickAdd: () -> Unit,
    onNavigateToCanvass: () -> Unit,
    onImportContacts: () -> Unit,
    onSmartTurf: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Quick actions", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        val colors = ButtonDefaults.buttonColors(containerColor = ThresholdColors.vcPurple, contentColor = Color.White)
        Button(onClick = onQuickAdd, colors = colors, modifier = Modifier.fillMaxWidth()) { Text("Quick Add") }
        Button(onClick = onNavigateToCanvass, colors = colors, modifier = Modifier.fillMaxWidth()) { Text("Start Canvassing") }
        Button(onClick = onImportContacts, colors = colors, modifier = Modifier.fillMaxWidth()) { Text("Import Contacts") }
        Button(onClick = onSmartTurf, colors = colors, modifier = Modifier.fillMaxWidth()) { Text("Smart Turf") }
        if (contactsVM.hasUnmatchedContacts) {
            Button(onClick = { contactsVM.runMatching(authVM.campaignConfig?.state ?: "PA") }, colors = colors, modifier = Modifier.fillMaxWidth()) {
                Text("Match Contacts")
            }
        }
        contactsVM.matchingResult?.let { feedback ->
            TextButton(onClick = { contactsVM.clearMatchingResult() }) {
                Text(matchingFeedbackText(feedback), color = ThresholdColors.vcSlate)
            }
        }
    }
}
