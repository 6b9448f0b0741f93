/*
 * Shows a searchable list of outreach contacts and the bottom sheets opened from it.
 * ContactListScreen keeps three remembered values: a segment filter, the selected contact and the
 * match under review. From the filter and the search text it derives the visible rows and draws
 * each one with ContactRow. Tapping a row sets the selected contact, which opens a detail sheet.
 * From that sheet a review action can stack a match confirmation sheet on top, and every data
 * change is passed up through the caller's callbacks. Each row builds its party chip with
 * peopleListPartyLabel, shows call and text buttons, and ends with a ReactionBadge showing the
 * contact outcome or match status.
 */
package com.drarirel.app.ui.contacts

import com.drarirel.app.models.PersonEntry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.theme.ThresholdColors

import java.util.Locale

/**
 * The list and both sheets hang off local state, while the data and every edit stay with the
 * caller. Dismissing a sheet only clears the state that opened it; no data callback runs. Most
 * callbacks have no-op defaults, so a caller can leave those actions out without a crash.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactListScreen(
    contacts: List<PersonEntry>,
    matchResultFor: (String) -> MatchResult?,
    actionItemFor: (String) -> ActionPlanItem?,
    onCallContact: (PersonEntry) -> Unit,
    onTextContact: (PersonEntry) -> Unit,
    onLogCall: (PersonEntry) -> Unit = {},
    onLogText: (PersonEntry) -> Unit = {},
    onAddToRolodex: (PersonEntry) -> Unit = {},
    onMarkOutcome: (PersonEntry, ContactOutcome) -> Unit,
    onSelectContact: (PersonEntry) -> Unit,
    surveyQuestions: List<SurveyQuestionConfig> = emptyList(),
    onDeleteContact: (String) -> Unit = {},
    onUpdatePerson: (String, String, String, String?, String?, String?, String?) -> Unit = { _, _, _, _, _, _, _ -> },
    onUpdateAction: (String, Boolean, OutreachMethod?, ContactOutcome?, String?, VolunteerInterest?, Map<String, String>?, String?) -> Unit = { _, _, _, _, _, _, _, _ -> },
    onConfirmMatch: (String, Int) -> Unit = { _, _ -> },
    onRejectMatch: (String) -> Unit = {},
    nearbySurveyFor: ((PersonEntry) -> Pair<String, Long?>?)? = null,
    searchText: String = "",
    onSearchTextChange: (String) -> Unit = {},
    showSearchBar: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Held in composition only, so the chosen segment resets when this screen leaves composition;
    // ALL skips the segment step of the filter below.
    var segmentFilter by remember { mutableStateOf(SegmentFilterOption.ALL) }
    // While non-null the contact detail sheet is shown; clearing it closes the sheet.
    var selectedContact by remember { mutableStateOf<PersonEntry?>(null) }
    // While non-null the match confirmation sheet is shown over whatever else is open.
    var matchConfirmationFor by remember { mutableStateOf<MatchResult?>(null) }

    // Filters in a fixed order: first by segment, then by name, then sorts newest first.
    // Recomputed only when the search text, the contact list or the segment changes.
    val filteredContacts = remember(searchText, contacts, segmentFilter) {
        var list = contacts
        if (segmentFilter != SegmentFilterOption.ALL) {
            list = list.filter { c ->
                when (segmentFilter) {
                    SegmentFilterOption.TO_CONTACT -> {
                        // A contact with no action plan item counts as not yet contacted, so it
                        // stays in the TO_CONTACT view.
                        val contacted = actionItemFor(c.id)?.contacted ?: false
                        !contacted
                    }
                    else -> true
                }
            }
        }
        // A query of only spaces counts as empty and filters nothing. Otherwise the match is a
        // case-insensitive substring of fullName, so "ann" matches "Joanna Smith".
        if (searchText.isNotBlank()) {
            list = list.filter { it.fullName.contains(searchText, ignoreCase = true) }
        }
        // A missing createdAt sorts as 0, so those entries fall after any entry with a larger
        // value.
        list.sortedByDescending { it.createdAt ?: 0 }
    }

    Box(modifier = modifier.fillMaxSize().background(ThresholdColors.vcBg)) {
        // The empty state is based on the unfiltered list. If a search hides every contact, the
        // search bar stays visible above an empty list, so the user can still change the query.
        if (contacts.isEmpty()) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = ThresholdColors.vcSlate,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "No contacts yet",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ThresholdColors.vcSlate,
                )
            }
        } else {
            Column {
        if (showSearchBar) {
                    SearchBar(
                        query = searchText,
                        onQueryChange = onSearchTextChange,
                        placeholder = "Search contacts",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }

                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by id so scroll position and row state follow a contact when
                    // the order changes; LazyColumn requires these keys to be unique.
                    items(filteredContacts, key = { it.id }) { contact ->
                        ContactRow(
                            person = contact,
                            matchResult = matchResultFor(contact.id),
                            actionItem = actionItemFor(contact.id),
                            hasPhone = !(contact.phone ?: matchResultFor(contact.id)?.bestMatch?.phone).isNullOrBlank(),
                            onTap = { selectedContact = contact; onSelectContact(contact) },
                            onOpenCall = { onCallContact(contact) },
                            onOpenText = { onTextContact(contact) },
                            onLogCall = { onLogCall(contact) },
                            onLogText = { onLogText(contact) },
                            onAddToRolodex = { onAddToRolodex(contact) },
                        )
                    }
                }
            }
        }
    }

    // Contact detail sheet
    selectedContact?.let { contact ->
        ModalBottomSheet(
            onDismissRequest = { selectedContact = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThresholdColors.vcBg,
        ) {
            // Pair.first is passed as the completed survey version and Pair.second as its time in
            // epoch milliseconds. When no lookup is supplied, or it returns null, both are null.
            val nearbyMeta = nearbySurveyFor?.invoke(contact)
            ContactDetailScreen(
                person = contact,
                matchResultFor = matchResultFor,
                actionItemFor = actionItemFor,
                surveyQuestions = surveyQuestions,
                onClose = { selectedContact = null },
                onCallContact = onCallContact,
                onTextContact = onTextContact,
                onSaveOutcome = onMarkOutcome,
                onDeleteContact = { personId -> onDeleteContact(personId); selectedContact = null },
                onUpdatePerson = onUpdatePerson,
                onUpdateAction = onUpdateAction,
                completedSurveyVersion = nearbyMeta?.first,
                completedSurveyAtEpochMs = nearbyMeta?.second,
                onReviewMatch = {
                    val match = matchResultFor(contact.id)
                    if (match != null) {
                        // The detail sheet stays set while this opens, so the confirmation sheet
                        // stacks over it. If the contact has no match result, the tap does
                        // nothing.
                        matchConfirmationFor = match
                    }
                },
            )
        }
    }

    // Match confirmation sheet
    matchConfirmationFor?.let { match ->
        ModalBottomSheet(
            onDismissRequest = { matchConfirmationFor = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThresholdColors.vcBg,
        ) {
            // Confirming reports the chosen raw index and closes both sheets. "No match" closes
            // only the confirmation sheet, which leaves the user back on the contact's details.
            MatchConfirmationScreen(
                matchResult = match,
                onConfirmMatch = { rawIndex ->
                    onConfirmMatch(match.id, rawIndex)
                    matchConfirmationFor = null
                    selectedContact = null
                },
                onNoMatch = {
                    onRejectMatch(match.id)
                    matchConfirmationFor = null
                },
                onClose = { matchConfirmationFor = null },
            )
        }
    }
}

/**
 * The caller owns the query: the field only reports each keystroke through onQueryChange. The
 * Search IME key is only a keyboard hint with no action attached, so pressing it submits nothing.
 */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    TextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        colors = TextFieldDefaults.colors(
            unfocusedContainerColor = ThresholdColors.vcBgCard.copy(alpha = 0.94f),
            focusedContainerColor = ThresholdColors.vcBgCard.copy(alpha = 0.94f),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = ThresholdColors.vcPurple,
        ),
        shape = shape,
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = ThresholdColors.vcSlate,
                modifier = Modifier.size(18.dp),
            )
        },
        placeholder = {
            Text(placeholder, color = ThresholdColors.vcSlate.copy(alpha = 0.85f), fontSize = 14.sp)
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        modifier = modifier.heightIn(min = 46.dp),
    )
}

/**
 * Renders one contact between two thin divider lines. The whole middle row is tappable for onTap,
 * while the call and text bubbles handle their own taps.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContactRow(
    person: PersonEntry,
    matchResult: MatchResult?,
    actionItem: ActionPlanItem?,
    hasPhone: Boolean = false,
    onTap: () -> Unit,
    onOpenCall: (() -> Unit)?,
    onOpenText: (() -> Unit)?,
    onLogCall: (() -> Unit)? = null,
    onLogText: (() -> Unit)? = null,
    onAddToRolodex: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Null unless the match is confirmed, so unmatched and ambiguous contacts show no party chip.
    val metaLabel = peopleListPartyLabel(
        rawParty = matchResult?.bestMatch?.partyAffiliation,
        isConfirmedMatch = matchResult?.status == MatchStatus.CONFIRMED,
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.10f)),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onTap)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40dp circular avatar holding the contact's initials, clipped before the background
            // so the tint stays inside the circle.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(ThresholdColors.vcPurple.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    person.initials,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = ThresholdColors.vcPurpleLight,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the name column take the space left after the avatar and buttons, so
            // long names are cut off with an ellipsis instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    person.fullName,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // FlowRow wraps the chips onto a second line when the party label is too long to
                // fit beside "Matched".
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    metaLabel?.let { label ->
                        val party = matchResult?.bestMatch?.partyAffiliation
                        // Tinted by party only when a party string exists; the "No party" label
                        // falls back to slate.
                        ContactMetaChip(
                            label = label,
                            tint = if (!party.isNullOrBlank()) ThresholdColors.partyColor(party) else ThresholdColors.vcSlate,
                        )
                    }
                    // Uses the same confirmed check as the party label, so these two chips always
                    // appear together.
                    if (matchResult?.status == MatchStatus.CONFIRMED) {
                        ContactMetaChip("Matched", ThresholdColors.vcTeal)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null callback hides the button completely, while hasPhone only changes its
                // colors. A contact without a phone still gets a working, greyed button.
                if (onOpenCall != null) {
                    SmallIconBubble(
                        icon = Icons.Default.Call,
                        contentDescription = "Call",
                        background = if (hasPhone) ThresholdColors.vcPurple.copy(alpha = 0.88f) else Color.White.copy(alpha = 0.85f),
                        iconTint = if (hasPhone) Color.White else ThresholdColors.canvassMutedInk,
                    ) {
                        // The handler opens the dialer first and then logs the call, so both run
                        // on one tap.
                        onOpenCall()
                        onLogCall?.invoke()
                    }
                }
                if (onOpenText != null) {
                    SmallIconBubble(
                        icon = Icons.Default.Sms,
                        contentDescription = "Text",
                        background = if (hasPhone) ThresholdColors.vcTeal.copy(alpha = 0.88f) else Color.White.copy(alpha = 0.85f),
                        iconTint = if (hasPhone) Color.White else ThresholdColors.canvassMutedInk,
                    ) {
                        // Same order as the call button: open the message app, then log the text.
                        onOpenText()
                        onLogText?.invoke()
                    }
                }
                // The badge shows status only; it sits after the two buttons at the end of the
                // row.
                ReactionBadge(actionItem, matchResult)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.10f)),
        )
    }
}

/**
 * Compares a trimmed, US-locale uppercased copy, so " una " becomes "UNA" and shows as
 * "Undeclared". Any other value is returned as passed in, untrimmed: "Green " stays "Green ".
 */
private fun partyDisplayLabel(rawParty: String): String {
    return when (rawParty.trim().uppercase(Locale.US)) {
        "UNDECLARED", "U", "UNA", "UNR" -> "Undeclared"
        else -> rawParty
    }
}

/**
 * Returns null for unconfirmed matches. For a confirmed match, a null or blank party gives "No
 * party", and anything else goes through partyDisplayLabel.
 */
fun peopleListPartyLabel(rawParty: String?, isConfirmedMatch: Boolean): String? {
    if (!isConfirmedMatch) return null
    return rawParty?.takeIf { it.isNotBlank() }?.let(::partyDisplayLabel) ?: "No party"
}

/**
 * The 999dp corner radius is larger than the chip's height, which rounds both ends into a pill.
 */
@Composable
private fun ContactMetaChip(label: String, tint: Color) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(tint.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun CompactActionBubble(
    icon: ImageVector,
    contentDescription: String,
    iconTint: Color,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(ThresholdColors.canvassPaper)
            .border(1.dp, ThresholdColors.canvassLine.copy(alpha = 0.9f), RoundedCornerShape(9.dp)),
    ) {
        Icon(icon, contentDescription = contentDescription, tint = iconTint, modifier = Modifier.size(14.dp))
    }
}

/**
 * Clip comes before background, border and clickable, so the fill, the outline and the press
 * ripple all stay inside the rounded square.
 */
@Composable
private fun SmallIconBubble(
    icon: ImageVector,
    contentDescription: String,
    background: Color,
    iconTint: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(shape)
            .background(background)
            .border(1.dp, Color.White.copy(alpha = 0.08f), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription, tint = iconTint, modifier = Modifier.size(16.dp))
    }
}

/**
 * A recorded contact outcome takes priority over match status. Match status is used only when no
 * outcome exists: AMBIGUOUS shows a gold question mark, CONFIRMED a faded teal check, and anything
 * else a muted "No reaction".
 */
@Composable
private fun ReactionBadge(
    actionItem: ActionPlanItem?,
    matchResult: MatchResult?,
) {
    val outcome = actionItem?.contactOutcome
    val (icon, tint, description) = when (outcome) {
        ContactOutcome.SUPPORTER -> Triple(Icons.Default.ThumbUp, ThresholdColors.vcTeal, outcome.displayName)
        ContactOutcome.OPPOSED -> Triple(Icons.Default.ThumbDown, ThresholdColors.vcCoral, outcome.displayName)
        ContactOutcome.UNDECIDED -> Triple(Icons.Default.QuestionMark, ThresholdColors.vcGold, outcome.displayName)
        null -> if (matchResult?.status == MatchStatus.AMBIGUOUS) {
            Triple(Icons.Default.QuestionMark, ThresholdColors.vcGold, "Ambiguous match")
        } else if (matchResult?.status == MatchStatus.CONFIRMED) {
            Triple(Icons.Default.CheckCircle, ThresholdColors.vcTeal.copy(alpha = 0.7f), "Confirmed")
        } else {
            Triple(Icons.Default.QuestionMark, ThresholdColors.canvassMutedInk, "No reaction")
        }
        else -> Triple(Icons.Default.CheckCircle, ThresholdColors.vcSlate, outcome.displayName)
    }

    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(ThresholdColors.vcBgCard.copy(alpha = 0.95f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .clickable(enabled = false) { },
        contentAlignment = Alignment.Center,
    ) {
        // The description doubles as the accessibility label, for example "Ambiguous match" when
        // there is no outcome and the match is ambiguous.
        Icon(icon, contentDescription = description, tint = tint, modifier = Modifier.size(16.dp))
    }
}

/**
 * Draws nothing unless enabled is true, and it defaults to false, so callers must opt in to see a
 * badge.
 */
@Composable
fun SegmentBadge(
    segment: VoterSegment,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
) {
    if (!enabled) return
    // The when covers exactly three segments with no else branch, so adding a VoterSegment value
    // requires a new branch here.
    val (label, color) = when (segment) {
        VoterSegment.SUPER_VOTER -> "Frequent" to Color(0xFF2563EB)
        VoterSegment.SOMETIMES_VOTER -> "Sometimes" to Color(0xFF0EA5E9)
        VoterSegment.RARELY_VOTER -> "Rarely" to Color(0xFF3B82F6)
    }
    Text(
        text = label,
        modifier = modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
