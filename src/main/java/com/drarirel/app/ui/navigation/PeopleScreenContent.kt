/*
 * Renders the People screen's two switchable modes and connects their UI events to the contacts,
 * nearby and auth view models. Every piece of mutable state comes in through the constructor and
 * is owned by the caller: search text, mode index, menu and dialog flags, location permission
 * flag, detail selection and the in-flight voter id set. Calling the instance with the scaffold
 * padding composes the screen. Mode 0 shows a header, a search field and ContactListScreen fed by
 * contactsVM, and mode 1 shows NearbyScreen fed by nearbyVM. UI and model enums are translated by
 * matching constant names, and outreach saved in one mode is pushed to the other through sync and
 * bridge helpers launched on the given coroutine scope.
 */
package com.drarirel.app.ui.navigation

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.contacts.ContactListScreen
import com.drarirel.app.ui.contacts.ContactOutcome as UiContactOutcome
import com.drarirel.app.ui.contacts.MatchStatus
import com.drarirel.app.ui.contacts.SearchBar
import com.drarirel.app.ui.nearby.NearbyDetailSelection
import com.drarirel.app.ui.nearby.NearbyFilterMode
import com.drarirel.app.ui.nearby.NearbyRowState
import com.drarirel.app.ui.nearby.NearbyScreen
import com.drarirel.app.ui.nearby.NearbyViewMode
import com.drarirel.app.ui.nearby.NearbyVoterRowModel
import com.drarirel.app.ui.shared.CosmicBackground
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.HapticManager
import com.drarirel.app.util.SmsTemplates
import com.drarirel.app.util.VoterSegmentCalculator
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so writes here reach every other reader of the same objects, for
 * example selectedMode.intValue or showQuickAdd.value. viewModes supplies the tab titles, and a
 * title's index in that list is the number stored in selectedMode. Only indices 0 and 1 have a
 * content branch below, so any other index shows the tabs with an empty content area.
 * campaignState is forwarded unchanged to each nearby search call. nearbyBridgeInFlightVoterIds is
 * never read here; it is only handed to markNearbyBridgeSaved and bridgeNearbyOutreachToContact.
 */
internal class PeopleScreenContent(
    private val listSearchText: MutableState<String>,
    private val contactsVM: ContactsViewModel,
    private val nearbyVM: NearbyViewModel,
    private val authVM: AuthViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val campaignState: String,
    private val nearbyPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val nearbyBridgeInFlightVoterIds: MutableSet<String>,
    private val selectedMode: MutableIntState,
    private val showAddMenu: MutableState<Boolean>,
    private val showQuickAdd: MutableState<Boolean>,
    private val showWizard: MutableState<Boolean>,
    private val viewModes: List<String>,
    private val hasNearbyLocationPermission: MutableState<Boolean>,
    private val selectedNearbyDetailSelection: MutableState<NearbyDetailSelection?>
) {
    /**
     * Composes the whole screen from one value, selectedMode. The header and search bar appear
     * only in mode 0, the segmented tab row always appears, and a when on the same value picks the
     * content area. A tab tap rewrites selectedMode, which recomposes everything that reads it, so
     * header visibility, paddings and content switch together in one pass. innerPadding is applied
     * to the Column only, so the background fills the whole Box while all interactive content
     * stays inside the padding.
     */
    @Composable
    operator fun invoke(
        innerPadding: PaddingValues
    ) {
        // The outer Box stacks its children in declaration order, so the background drawn first
        // stays underneath the content Column.
        Box(modifier = Modifier.fillMaxSize()) {
            // Must stay the first child of the Box; if it moved after the Column it would be drawn
            // over the content.
            CosmicBackground()
            // Top-aligned column: optional header, optional search bar, tab row, then the content
            // area. In mode 0 the content takes the remaining height through Modifier.weight(1f)
            // on ContactListScreen.
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // Header with title, refresh and add menu - only in the People mode.
                if (selectedMode.intValue == 0) {
                    // The title is centered across the full-width Box and the action pill is
                    // aligned to the end as a separate child, so the title stays centered however
                    // wide the pill is. Placing both in a Row would push the title off center by
                    // the pill's width.
                    Box(
                        modifier =
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            // Fixed white title, composed only while mode 0 is active because the
                            // whole header sits inside that check.
                            Text(
                                text = "People",
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.align(Alignment.Center))

                            // Holds the rounded action pill at the end of the header, vertically
                            // centered against the title.
                            Row(
                                modifier = Modifier.align(Alignment.CenterEnd),
                                verticalAlignment = Alignment.CenterVertically) {
                                    // One shape object is shared by shadow, clip and border so all
                                    // three follow the same 16 dp corners; changing the radius
                                    // here updates them together.
                                    val shape =
                                        RoundedCornerShape(16.dp)
                                    // The order of this modifier chain matters. The shadow comes
                                    // before the clip so it is drawn outside the clipped area. The
                                    // clip comes before the background so the card color gets
                                    // rounded corners. The border comes last, drawn on top with
                                    // the same shape, at 10% white over a 94% opaque card color.
                                    Box(
                                        modifier = Modifier
                                            .shadow(
                                                elevation = 12.dp,
                                                shape = shape
                                            )
                                            .clip(shape)
                                            .background(ThresholdColors.vcBgCard.copy(alpha = 0.94f))
                                            .border(
                                                1.dp,
                                                Color.White.copy(alpha = 0.10f),
                                                shape)) {
                                            // heightIn(48.dp) sets a minimum height, so the pill
                                            // is never shorter than the 48 dp icon buttons inside
                                            // it.
                                            Row(
                                                modifier = Modifier.heightIn(48.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.Start) {
                                                    // Calls contactsVM.loadContacts(). The button is
                                                    // disabled while contactsVM.isLoading is true, so
                                                    // while a load is shown as running, this button
                                                    // cannot start another one.
                                                    IconButton(
                                                        onClick = { contactsVM.loadContacts() },
                                                        enabled = !contactsVM.isLoading,
                                                        modifier = Modifier.size(48.dp)) {
                                                        // While loading, an 18 dp spinner replaces the
                                                        // refresh icon inside the same 48 dp button, so the
                                                        // pill keeps its width during a load.
                                                        if (contactsVM.isLoading) {
                                                            CircularProgressIndicator(
                                                                modifier = Modifier.size(18.dp),
                                                                strokeWidth = 2.dp,
                                                                color = ThresholdColors.accentPrimary)
                                                        } else {
                                                            Icon(
                                                                imageVector = Icons.Default.Refresh,
                                                                contentDescription =
                                                                    "Refresh People",
                                                                tint = Color.White)
                                                        }
                                                    }

                                                    // A thin 1 by 24 dp vertical rule at 10% white
                                                    // separates the refresh button from the add button.
                                                    Box(
                                                        modifier = Modifier
                                                            .width(1.dp)
                                                            .height(24.dp)
                                                            .background(
                                                                Color.White.copy(alpha = 0.10f)
                                                            )
                                                    )

                                                    // The Box wraps both the add button and its
                                                    // DropdownMenu, so the menu is positioned relative
                                                    // to this button instead of the whole header.
                                                    Box {
                                                            // Only opens the menu. showAddMenu is shared state,
                                                            // and each menu item and the dismiss handler set it
                                                            // back to false themselves.
                                                            IconButton(
                                                                onClick = { showAddMenu.value = true },
                                                                modifier = Modifier.size(48.dp)) {
                                                                Icon(
                                                                    imageVector =
                                                                        Icons.Default.Add,
                                                                    contentDescription =
                                                                        "Add options",
                                                                    tint = Color.White)
                                                            }

                                                            // Visibility follows showAddMenu, and tapping
                                                            // outside calls onDismissRequest, which clears it.
                                                            // The same 97% opaque card color is given both as
                                                            // the modifier background and as containerColor. The
                                                            // same 18 dp shape is used for clip and border, so
                                                            // the menu surface and its outline match.
                                                            DropdownMenu(
                                                                expanded =
                                                                    showAddMenu.value,
                                                                onDismissRequest = {
                                                                    showAddMenu.value =
                                                                        false
                                                                },
                                                                modifier = Modifier
                                                                    .widthIn(min = 196.dp)
                                                                    .clip(
                                                                        RoundedCornerShape(
                                                                            18.dp
                                                                        )
                                                                    )
                                                                    .background(
                                                                        ThresholdColors.vcBgCard
                                                                            .copy(
                                                                                alpha =
                                                                                    0.97f
                                                                            )
                                                                    )
                                                                    .border(
                                                                        1.dp,
                                                                        Color.White
                                                                            .copy(
                                                                                alpha =
                                                                                    0.12f
                                                                            ),
                                                                        RoundedCornerShape(
                                                                            18.dp
                                                                        )
                                                                    ),
                                                                containerColor =
                                                                    ThresholdColors.vcBgCard
                                                                        .copy(
                                                                            alpha =
                                                                                0.97f
                                                                        ),
                                                                tonalElevation = 10.dp,
                                                                shadowElevation = 18.dp) {
                                                                // Closes the menu first, then raises showQuickAdd.
                                                                // The quick add UI itself is composed by whoever
                                                                // reads that flag, not by this class.
                                                                DropdownMenuItem(
                                                                    text = {
                                                                        Text(
                                                                            text = "Quick Add",
                                                                            color =
                                                                                Color.White)
                                                                    },
                                                                    leadingIcon = {
                                                                        Icon(
                                                                            imageVector =
                                                                                Icons.Default.Bolt,
                                                                            contentDescription =
                                                                                null,
                                                                            tint = ThresholdColors.vcTextPrimary)
                                                                    },
                                                                    onClick = {
                                                                        showAddMenu.value =
                                                                            false
                                                                        showQuickAdd.value = true
                                                                    })
                                                                // A faint 8% white separator between the two add
                                                                // options.
                                                                HorizontalDivider(
                                                                    color =
                                                                        Color.White
                                                                            .copy(
                                                                                alpha =
                                                                                    0.08f
                                                                            ))
                                                                // Follows the Quick Add pattern: it closes the menu,
                                                                // then raises showWizard for adding people from a
                                                                // list.
                                                                DropdownMenuItem(
                                                                    text = {
                                                                        Text(
                                                                            text =
                                                                                "Add from List",
                                                                            color =
                                                                                Color.White)
                                                                    },
                                                                    leadingIcon = {
                                                                        Icon(
                                                                            imageVector =
                                                                                Icons.Default.List,
                                                                            contentDescription =
                                                                                null,
                                                                            tint = ThresholdColors.vcTextPrimary)
                                                                    },
                                                                    onClick = {
                                                                        showAddMenu.value =
                                                                            false
                                                                        showWizard.value = true
                                                                    })
                                                            }
                                                        }
                                                }
                                        }
                                }
                        }
                }

                // The list search field is shown only in mode 0. Nearby mode gets its search
                // through NearbyScreen's own searchText and onSearchTextChange, backed by
                // nearbyVM.searchText, so the two modes keep separate queries.
                if (selectedMode.intValue == 0) {
                    // Reads and writes listSearchText, the same state passed to ContactListScreen
                    // as searchText below. The field here and the list filter therefore always see
                    // the same query, which is why the list's own search bar is turned off.
                    SearchBar(
                        query = listSearchText.value,
                        onQueryChange = { listSearchText.value = it },
                        placeholder = "Search",
                        modifier =
                            Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .padding(top = 2.dp
                                )
                    )
                }
                // Mode 0 has a header and a search field above the tabs, so the tab row gets more
                // breathing room there. In any other mode it sits at the top with tighter spacing.
                // For example, mode 0 gives 10 dp above and 8 dp below, while mode 1 gives 4 dp on
                // each side.
                val topPadding = if (selectedMode.intValue == 0) 10.dp else 4.dp
                val bottomPadding = if (selectedMode.intValue == 0) 8.dp else 4.dp
                // Segmented control: the outer padding is applied before clip and background so
                // the card is inset from the screen edges. The trailing 4 dp padding, applied
                // after the border, insets the tab pills from the card's outline.
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = topPadding, bottom = bottomPadding)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                ThresholdColors.vcBgCard
                                    .copy(alpha = 0.92f))
                            .border(
                                1.dp,
                                Color.White.copy(alpha = 0.08f),
                                RoundedCornerShape(14.dp)
                            ).padding(4.dp
                            ),
                    verticalAlignment = Alignment.CenterVertically) {
                    // One tab per title, each given weight(1f) so all share the row equally; with
                    // two titles, each takes half the width.
                    viewModes.forEachIndexed { index, title ->
                        val isSelected = selectedMode.intValue == index
                        // Tapping writes the tab's index into selectedMode, which recomposes this
                        // screen into the new mode. The vertical padding depends on whether mode 0
                        // is active rather than on this tab's selection, so every tab is 8 dp in
                        // mode 0 and shrinks to 6 dp otherwise.
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(11.dp))
                                    .background(
                                        if (isSelected) Color.White
                                            .copy(alpha = 0.16f
                                            ) else Color.Transparent
                                    )
                                    .clickable { selectedMode.intValue = index }
                                    .padding(vertical = if (selectedMode.intValue == 0) 8.dp else 6.dp),

                            contentAlignment = Alignment.Center) {
                                // The selected tab is marked twice: a 16% white fill from the Box
                                // above and SemiBold text. Unselected tabs are transparent with
                                // Medium weight.
                                Text(
                                    text = title,
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight =
                                        if (isSelected) FontWeight.SemiBold
                                        else FontWeight.Medium)
                        }
                    }
                }

                // Content area for the selected mode
                when (selectedMode.intValue) {
                    // People mode: a contacts list driven by contactsVM, with outcome and outreach
                    // edits mirrored to linked nearby records.
                    0 -> {
                        // remember reruns the mapping only when a key changes by equality, so
                        // recompositions for other reasons reuse the same list instance.
                        // outreachByVoterKey is a key even though the block reads only
                        // visiblePeopleEntries, so a change in nearby outreach also produces a
                        // rebuilt list.
                        val personEntries = remember(
                            contactsVM.visiblePeopleEntries, nearbyVM.outreachByVoterKey
                        ) {
                            // Each visible entry is copied field by field into a new PersonEntry
                            // in the same order. An empty visiblePeopleEntries gives an empty
                            // list.
                            contactsVM
                                .visiblePeopleEntries.map {
                                PersonEntry(
                                    id = it.id,
                                    firstName = it.firstName,
                                    lastName = it.lastName,
                                    phone = it.phone,
                                    address = it.address,
                                    city = it.city,
                                    zip = it.zip,
                                    category = it.category,
                                    createdAt = it.createdAt,
                                    entryMethod = it.entryMethod)
                            }
                        }
                        // Falls back to an empty list when no campaign config is loaded, so
                        // ContactListScreen always receives a non-null list of questions.
                        val surveyQuestionConfigs =
                            authVM.campaignConfig?.getResolvedSurveyQuestions() ?: emptyList()
                        // Match results and action items are passed as lookup functions keyed by
                        // contact id, so the list queries contactsVM per row instead of receiving
                        // precomputed maps. Calling and texting both prefer the entry's own phone,
                        // then the best match's phone, and finally an empty string when neither
                        // exists. For texting, the segment also comes from that match result, and
                        // the volunteer name falls back to an empty string when no user is loaded.
                        ContactListScreen(
                            contacts = personEntries,
                            matchResultFor = { id ->
                                // UI and model enums are matched by constant name
                                // (modelMatchToUi).
                                contactsVM.matchResult(id)?.modelMatchToUi()
                            },
                            actionItemFor = { id ->
                                contactsVM.actionItem(id)?.let(::modelActionToUi)
                            },
                            onCallContact = { entry ->
                                val phone =
                                    entry.phone
                                        ?: contactsVM.matchResult(entry.id)
                                            ?.bestMatch?.phone
                                SmsTemplates.openCall(context, phone ?: "")
                            },
                            onTextContact = { entry ->
                                val match = contactsVM.matchResult(entry.id)
                                val phone =
                                    entry.phone
                                        ?: match?.bestMatch?.phone
                                SmsTemplates.openSms(
                                    context = context,
                                    phone = phone ?: "",
                                    contactFirstName = entry.firstName,
                                    volunteerName = authVM.user?.name ?: "",
                                    segment = match?.segment,
                                    electionDate =
                                        authVM.campaignConfig?.electionDate,
                                    customTemplate =
                                        authVM.campaignConfig?.customSmsTemplate)
                            },
                            onLogCall = { entry ->
                                scope.launch {
                                    // Runs in a coroutine on the caller's scope, so the click
                                    // handler returns at once and the log step finishes
                                    // asynchronously.
                                    markPersonAsCalled(contactsVM, entry)
                                }
                            },
                            onLogText = { entry ->
                                scope.launch {
                                    // Same pattern as onLogCall, using markPersonAsText.
                                    markPersonAsText(contactsVM, entry)
                                }
                            },
                            onMarkOutcome =
                                { entry, outcome ->
                                    val modelOutcome =
                                        ContactOutcome
                                            .entries.firstOrNull {
                                                // Translates the UI outcome to the model enum by
                                                // constant name. If no model constant has that name,
                                                // modelOutcome is null and nothing further happens:
                                                // neither the nearby sync nor the contact outcome
                                                // record runs.
                                                it.name ==
                                                    outcome
                                                        .name
                                            }
                                    if (modelOutcome != null) {
                                        // Runs synchronously, before the coroutine below is
                                        // launched. By the same argument order as the call in
                                        // onUpdateAction, it passes contacted as true and the
                                        // model outcome, with null in the method, notes, volunteer
                                        // interest, survey and follow-up positions.
                                        syncLinkedNearbyOutreachForContact(
                                            contactsVM,
                                            nearbyVM,
                                            entry,
                                            true,
                                            null,
                                            modelOutcome,
                                            null,
                                            null,
                                            null,
                                            null)
                                        scope.launch {
                                            // Records the outcome on the contact itself. The
                                            // nearby sync call above has already returned before
                                            // this coroutine is launched.
                                            recordContactOutcome(
                                                contactsVM, entry, modelOutcome)
                                        }
                                    }
                                },
                            onAddToRolodex = {},
                            onSelectContact = {},
                            surveyQuestions =
                                surveyQuestionConfigs,
                            onDeleteContact = { contactId ->
                                contactsVM.deleteContact(contactId)
                            },
                            onUpdatePerson =
                                { id, first, last, phone, address, city, zip ->
                                    contactsVM.updatePerson(
                                        contactId = id,
                                        firstName = first,
                                        lastName = last,
                                        phone = phone,
                                        address = address,
                                        city = city,
                                        zip = zip)
                                },
                            onUpdateAction =
                                {
                                    contactId,
                                    contacted,
                                    method,
                                    outcome,
                                    notes,
                                    volunteer,
                                    survey,
                                    followUp
                                    ->
                                    val modelMethod = uiOutreachMethodToModel(method)
                                    val modelOutcome =
                                        outcome?.let { o ->
                                            ContactOutcome.entries.firstOrNull {
                                                // Outcome and volunteer interest are both optional.
                                                // A null UI value, or one whose constant name has no
                                                // model counterpart, becomes null here and is passed
                                                // on as null.
                                                it.name == o.name
                                            }
                                        }
                                    val interest =
                                        volunteer?.let { v ->
                                            VolunteerInterest.entries.firstOrNull {
                                                // VolunteerInterest is matched the same way as
                                                // ContactOutcome above, by exact constant name.
                                                it.name == v.name
                                            }
                                        }
                                    val entry = contactsVM.findPersonEntryById(contactId)
                                    if (entry != null) {
                                        // The method is converted twice:
                                        // uiOutreachMethodToRecordValue for the nearby sync and
                                        // uiOutreachMethodToModel for the contact update below.
                                        // The sync is skipped when findPersonEntryById returns
                                        // null, but the contact update is still launched with the
                                        // raw contact id.
                                        syncLinkedNearbyOutreachForContact(
                                            contactsVM,
                                            nearbyVM,
                                            entry,
                                            contacted,
                                            uiOutreachMethodToRecordValue(method),
                                            modelOutcome,
                                            notes,
                                            interest,
                                            survey,
                                            followUp)
                                    }
                                    scope.launch {
                                        // Always launched after the optional sync. It gets the
                                        // model forms of method, outcome and interest, while
                                        // notes, survey and follow-up pass through unchanged.
                                        updateContactOutreach(
                                            contactsVM,
                                            contactId,
                                            contacted,
                                            modelMethod,
                                            modelOutcome,
                                            notes,
                                            interest,
                                            survey,
                                            followUp)
                                    }
                                },
                            onConfirmMatch =
                                { entryId, index ->
                                    contactsVM.confirmMatch(
                                        entryId, index)
                                },
                            onRejectMatch = { entryId ->
                                contactsVM.rejectMatch(entryId)
                            },
                            nearbySurveyFor =
                                { entry ->
                                    nearbyOutreachRecordForContact(
                                            contactsVM,
                                            entry)
                                        ?.takeIf { it.completed }
                                        ?.let {
                                            // Only a completed nearby record supplies survey data,
                                            // as the pair of surveyVersion and updatedAtEpochMs. A
                                            // missing or incomplete record gives null.
                                            it.surveyVersion to
                                                it.updatedAtEpochMs
                                        }
                                },
                            searchText = listSearchText.value,
                            onSearchTextChange = { newValue ->
                                listSearchText.value = newValue
                            },
                            // The header above already holds the search field.
                            showSearchBar = false,
                            modifier = Modifier.weight(1f))
                    }
                    // Nearby mode: voter rows for the map and list come from nearbyVM, and saved
                    // outreach is bridged back to contacts.
                    1 -> {
                        // Rows rebuild when the visible voters, the contacts action plan state or
                        // the outreach map changes. The block calls contactsVM.actionItem for the
                        // outcome fallback, and having actionPlanState among the keys lets those
                        // fallback outcomes refresh when contact actions change.
                        val voterRows = remember(
                            nearbyVM.visiblePreparedVoters, contactsVM.actionPlanState,
                            nearbyVM.outreachByVoterKey
                        ) {
                            // Each prepared voter becomes one NearbyVoterRowModel, in the same
                            // order as visiblePreparedVoters.
                            nearbyVM
                                .visiblePreparedVoters.map { prepared ->
                                val voter = prepared.voter.modelVoterToUi()
                                // Null when the voter is not tied to a contact. In that case the
                                // action item fallback below is skipped.
                                val linkedContactId = prepared.linkedContactId
                                // May be null for voters with no outreach record. The row outcome
                                // then can come only from the linked contact.
                                val outreach = prepared.outreach
                                // Outcome precedence has three steps. First, the outreach record's
                                // stored contactOutcome string is matched exactly against UI
                                // constant names. If that fails, it is matched against a
                                // lowercase, hyphenated form of each name. If the record has no
                                // outcome, or neither form matches, the linked contact's action
                                // item outcome is used, and if all of these fail the row has no
                                // outcome.
                                val rowContactOutcome =
                                    outreach?.contactOutcome?.let { value ->
                                        UiContactOutcome
                                            .entries
                                            .firstOrNull {
                                                // Exact comparison against the constant name, so a
                                                // stored value spelled the same as a constant
                                                // resolves here without the fallback.
                                                it.name == value
                                            }
                                            ?: UiContactOutcome
                                                .entries
                                                .firstOrNull {
                                                // Fallback form: underscores become hyphens and the
                                                // name is lowercased. For example, a constant named
                                                // A_B is compared as a-b, so stored values in that
                                                // style still resolve.
                                                it.name
                                                    .lowercase()
                                                    .replace(
                                                        "_", "-") == value
                                            }
                                    }
                                        ?: prepared.linkedContactId
                                            ?.let {
                                                // Reached only when the outreach-based lookup gave
                                                // null and a linked contact id exists; a missing
                                                // action item gives null.
                                                contactsVM.actionItem(
                                                    it)
                                            }
                                            ?.contactOutcome
                                            ?.let { out ->
                                            UiContactOutcome.entries
                                                .firstOrNull {
                                                    // The model outcome is converted to the UI enum by
                                                    // constant name, and a name with no UI counterpart
                                                    // gives null.
                                                    it.name ==
                                                        out.name
                                                }
                                    }
                                // The row keeps the raw outreach record alongside the resolved
                                // outcome, so the screen can read outreach fields that the outcome
                                // mapping does not cover.
                                NearbyVoterRowModel(
                                    voter = voter,
                                    rowState =
                                        when (prepared.rowState) {
                                            // An exhaustive when over the two view model row
                                            // states, mapped one to one. As an expression over an
                                            // enum, it must cover every constant, so a new state
                                            // in the view model enum has to be mapped here before
                                            // the code compiles.
                                            NearbyViewModel.RowState.PREPARING -> {
                                                NearbyRowState.PREPARING
                                            }
                                            NearbyViewModel.RowState.READY -> {
                                                NearbyRowState.READY
                                            }
                                        },
                                    linkedContactId = linkedContactId,
                                    dispositionOutcome = rowContactOutcome,
                                    outreach = outreach)
                            }
                        }
                        // The view model stores the selected voter as a model object, while
                        // NearbyScreen needs the matching row model.
                        val selectedVoterModel = nearbyVM.selectedVoter
                        // The selected voter is found among the visible rows by id. If it is
                        // filtered out of the visible list, the screen shows no selection even
                        // though nearbyVM.selectedVoter is still set.
                        val selectedVoter =
                            selectedVoterModel?.let { selected ->
                                voterRows.firstOrNull {
                                    // Compared by id only, so the row is found even if other
                                    // fields of the voter changed after it was selected.
                                    it.voter.id == selected.id
                                }
                            }
                        // The key is a boolean, so the effect restarts only when voters switch
                        // between empty and non-empty, and each restart cancels the previous run
                        // of syncOutreachPolling. Adding voters to a list that is already
                        // non-empty does not restart it.
                        LaunchedEffect(nearbyVM.voters.isNotEmpty()) {
                            syncOutreachPolling(nearbyVM)
                        }
                        // Keyed on Unit, so it is set up once when mode 1 enters composition.
                        // Switching to another tab removes this branch, disposes the effect and
                        // clears the selection, so returning to Nearby starts with no voter
                        // selected.
                        DisposableEffect(Unit) {
                            onDispose { nearbyVM.selectedVoter = null }
                        }
                        // Each view model enum is translated to its UI twin by an exhaustive when,
                        // in both directions. aiEnabled is true only when the campaign config, its
                        // AI context and its turnout segmentation all exist and enabled is true;
                        // any missing link gives false.
                        NearbyScreen(
                            searchText = nearbyVM.searchText,
                            onSearchTextChange = { nearbyVM.searchText = it },
                            voterRows = voterRows,
                            isLoading = nearbyVM.isLoading,
                            isLoadingMore =
                                nearbyVM.isLoadingMore,
                            viewMode =
                                when (
                                    nearbyVM.viewMode) {
                                    // MAP and LIST map one to one; onViewModeChange below does the
                                    // reverse conversion.
                                    NearbyViewModel.ViewMode.MAP -> {
                                        NearbyViewMode.MAP
                                    }
                                    NearbyViewModel.ViewMode.LIST -> {
                                        NearbyViewMode.LIST
                                    }
                                },
                            onViewModeChange = { viewMode ->
                                nearbyVM.viewMode =
                                    when (viewMode) {
                                        NearbyViewMode.MAP -> {
                                            NearbyViewModel.ViewMode.MAP
                                        }
                                        NearbyViewMode.LIST -> {
                                            NearbyViewModel.ViewMode.LIST
                                        }
                                    }
                            },
                            filterMode =
                                when (nearbyVM.filterMode) {
                                    // The three filter modes map one to one, and
                                    // onFilterModeChange mirrors this mapping.
                                    NearbyViewModel.FilterMode.STARRED -> {
                                        NearbyFilterMode.STARRED
                                    }
                                    NearbyViewModel.FilterMode.DEMOCRATS -> {
                                        NearbyFilterMode.DEMOCRATS
                                    }
                                    NearbyViewModel.FilterMode.EVERYONE -> {
                                        NearbyFilterMode.EVERYONE
                                    }
                                },
                            onFilterModeChange = { filterMode ->
                                nearbyVM.filterMode =
                                    when (filterMode) {
                                        NearbyFilterMode.STARRED -> {
                                            NearbyViewModel.FilterMode.STARRED
                                        }
                                        NearbyFilterMode.DEMOCRATS -> {
                                            NearbyViewModel.FilterMode.DEMOCRATS
                                        }
                                        NearbyFilterMode.EVERYONE -> {
                                            NearbyViewModel.FilterMode.EVERYONE
                                        }
                                    }
                            },
                            selectedVoter =
                                selectedVoter,
                            onSelectVoter = { row ->
                                nearbyVM.selectedVoter =
                                    row?.let { r ->
                                        nearbyVM.voters.firstOrNull {
                                            // The row is matched back to a model voter by id in
                                            // nearbyVM.voters, the full loaded list rather than
                                            // the visible rows. A null row clears the selection,
                                            // and an id not present in voters also leaves it null.
                                            it.id == r.voter.id
                                        }
                                    }
                            },
                            hasMore = nearbyVM.hasMore,
                            error = nearbyVM.error,
                            searchInfo =
                                nearbyVM.searchInfo,
                            centerLat = nearbyVM.centerLat,
                            centerLng = nearbyVM.centerLng,
                            userLat = nearbyVM.userLat,
                            userLng = nearbyVM.userLng,
                            onSearchMap = {
                                nearbyVM.search(
                                    campaignState,
                                    contactsVM.personEntries,
                                    contactsVM.matchResults)
                            },
                            onLoadMore = {
                                nearbyVM.loadMore(
                                    campaignState,
                                    contactsVM.personEntries,
                                    contactsVM.matchResults)
                            },
                            onFindMyLocation = {
                                if (hasNearbyLocationPermission
                                        .value) {
                                    // Like onSearchMap and onLoadMore, this location search
                                    // receives campaignState and the full personEntries and
                                    // matchResults of contactsVM, not the visible subset.
                                    nearbyVM
                                        .searchByCurrentLocation(
                                            campaignState,
                                            contactsVM.personEntries,
                                            contactsVM.matchResults)
                                } else {
                                    // Without permission, the click only asks for fine and coarse
                                    // location through the caller's launcher. The result goes to
                                    // that launcher's callback, and no search starts from this
                                    // branch.
                                    nearbyPermissionLauncher
                                        .launch(
                                            arrayOf(
                                                Manifest
                                                    .permission
                                                    .ACCESS_FINE_LOCATION,
                                                Manifest
                                                    .permission
                                                    .ACCESS_COARSE_LOCATION))
                                }
                            },
                            onOpenVoter = { voter ->
                                scope.launch {
                                    // Opening a voter runs showNearbyVoterDetail in a coroutine
                                    // and passes it the shared selectedNearbyDetailSelection state
                                    // along with both view models and the context.
                                    showNearbyVoterDetail(
                                        voter,
                                        nearbyVM,
                                        context,
                                        contactsVM,
                                        selectedNearbyDetailSelection)
                                }
                            },
                            onCall = { voter ->
                                val phone = voter.phone?.trim().orEmpty()
                                if (phone.isBlank()) {
                                    // A null or whitespace-only phone is trimmed to an empty
                                    // string and fails the blank check, so the action is reported
                                    // as blocked and neither the dialer nor an outreach save is
                                    // triggered.
                                    nearbyVM.reportNearbyActionBlocked(
                                        "No phone number on file for this voter.")
                                } else {
                                    // The dialer opens before the save is requested, so the call
                                    // goes ahead whether or not the outreach save later succeeds.
                                    SmsTemplates.openCall(context, phone)
                                    // Saves a CALL outreach for the model form of the row voter.
                                    // Only the success callback launches markNearbyBridgeSaved, so
                                    // a failed save leaves contacts untouched.
                                    nearbyVM.saveNearbyOutreach(
                                        voter.uiVoterToModel(),
                                        outreachMethod =
                                            OutreachMethod.CALL.value
                                    ) { success ->
                                        if (success) {
                                            scope.launch {
                                                // Passes the UI row voter and the shared in-flight
                                                // id set, the same set that
                                                // bridgeNearbyOutreachToContact receives from
                                                // onSaveOutreach.
                                                markNearbyBridgeSaved(
                                                    voter,
                                                    nearbyBridgeInFlightVoterIds,
                                                    nearbyVM,
                                                    contactsVM)
                                            }
                                        }
                                    }
                                    // Fires right after the save is requested rather than after it
                                    // completes, so the success haptic plays even if the save
                                    // later fails.
                                    HapticManager.notification(
                                        context,
                                        HapticManager.NotificationType
                                            .SUCCESS)
                                }
                            },
                            onText = { voter ->
                                val phone = voter.phone?.trim().orEmpty()
                                if (phone.isBlank()) {
                                    // Same blank-phone guard as onCall, with the same message.
                                    nearbyVM.reportNearbyActionBlocked(
                                        "No phone number on file for this voter.")
                                } else {
                                    // The segment is computed from the model voter with the same
                                    // id in nearbyVM.voters and from the campaign's turnout
                                    // segmentation settings. If no voter matches, the segment is
                                    // null and is passed to openSms as null.
                                    val segment =
                                        nearbyVM.voters
                                            .firstOrNull {
                                                // Matches on id in the full voters list, not only
                                                // the visible rows.
                                                it.id == voter.id
                                            }
                                            ?.let { nearbyVoter ->
                                            VoterSegmentCalculator
                                                .determineSegment(
                                                    nearbyVoter,
                                                    authVM
                                                        .campaignConfig
                                                        ?.aiContext
                                                        ?.turnoutSegmentation)
                                        }
                                    // Unlike the People mode text path, the phone here is the
                                    // trimmed voter phone with no fallback, and the segment is
                                    // computed here instead of being taken from a match result.
                                    SmsTemplates.openSms(
                                        context = context,
                                        phone = phone,
                                        contactFirstName = voter.firstName,
                                        volunteerName =
                                            authVM.user?.name ?: "",
                                        segment = segment,
                                        electionDate =
                                            authVM.campaignConfig
                                                ?.electionDate,
                                        customTemplate =
                                            authVM.campaignConfig
                                                ?.customSmsTemplate)
                                    // Same save and bridge flow as onCall, but with TEXT as the
                                    // outreach method.
                                    nearbyVM.saveNearbyOutreach(
                                        voter.uiVoterToModel(),
                                        outreachMethod =
                                            OutreachMethod.TEXT.value
                                    ) { success ->
                                        if (success) {
                                            scope.launch {
                                                markNearbyBridgeSaved(
                                                    voter,
                                                    nearbyBridgeInFlightVoterIds,
                                                    nearbyVM,
                                                    contactsVM)
                                            }
                                        }
                                    }
                                    // As in onCall, the haptic does not wait for the save result.
                                    HapticManager.notification(
                                        context,
                                        HapticManager.NotificationType
                                            .SUCCESS)
                                }
                            },
                            onSaveOutreach = {
                                voter,
                                method,
                                outcome,
                                notes,
                                volunteer,
                                survey,
                                followUp,
                                bumpVersion,
                                onSaved ->
                                val modelOutcome =
                                    outcome?.let { o ->
                                        ContactOutcome.entries.firstOrNull {
                                            // The UI outcome is mapped to the model enum by
                                            // constant name, and null or unmatched values become
                                            // null.
                                            it.name == o.name
                                        }
                                    }
                                val modelVolunteer =
                                    volunteer?.let { v ->
                                        VolunteerInterest.entries.firstOrNull {
                                            // In the save below, the outcome is sent as the model
                                            // constant's value when one matches, or as the UI
                                            // constant name otherwise. Volunteer interest is sent
                                            // as the model name, or the UI name otherwise. A fixed
                                            // true goes in the second position, and bumpVersion is
                                            // forwarded unchanged.
                                            it.name == v.name
                                        }
                                    }
                                nearbyVM.saveNearbyOutreach(
                                    voter.uiVoterToModel(),
                                    true,
                                    uiOutreachMethodToRecordValue(method),
                                    modelOutcome?.value ?: outcome?.name,
                                    notes,
                                    modelVolunteer?.name ?: volunteer?.name,
                                    survey,
                                    followUp,
                                    bumpVersion
                                ) { success ->
                                    if (!success) {
                                        // On failure, onSaved receives false at once and no
                                        // bridging is attempted; a null onSaved is skipped by the
                                        // safe call.
                                        onSaved?.invoke(false)
                                    } else {
                                        // On success, the bridge runs in a coroutine and receives
                                        // onSaved, so any success report to the caller is left to
                                        // bridgeNearbyOutreachToContact rather than made here.
                                        scope.launch {
                                            // Both the model outcome and the original UI outcome
                                            // are passed, together with the model volunteer
                                            // interest, the UI method and the shared in-flight id
                                            // set.
                                            bridgeNearbyOutreachToContact(
                                                voter,
                                                method,
                                                modelOutcome,
                                                outcome,
                                                notes,
                                                modelVolunteer,
                                                survey,
                                                followUp,
                                                onSaved,
                                                context,
                                                nearbyBridgeInFlightVoterIds,
                                                nearbyVM,
                                                contactsVM)
                                        }
                                    }
                                }
                            },
                            onSelectCanvassOutcome = { row ->
                                scope.launch {
                                    // Selecting a canvass outcome runs showNearbyRowDetail in a
                                    // coroutine with the tapped row and the shared
                                    // selectedNearbyDetailSelection state.
                                    showNearbyRowDetail(
                                        row,
                                        selectedNearbyDetailSelection)
                                }
                            },
                            surveyQuestionConfigs =
                                authVM
                                    .campaignConfig
                                    ?.getResolvedSurveyQuestions()
                                    ?: emptyList(),
                            aiEnabled =
                                authVM
                                    .campaignConfig
                                    ?.aiContext
                                    ?.turnoutSegmentation
                                    ?.enabled ==
                                    true)
                    }
                }
            }
        }
    }
}
