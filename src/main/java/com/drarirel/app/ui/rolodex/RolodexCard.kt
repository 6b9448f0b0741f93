/*
 * Renders one outreach card for a contact matched to a voter record as a two-step Compose form: a
 * PREP step with the voter summary, dial and text shortcuts and an optional conversation guide,
 * and a LOG step that gathers method, outcome, notes, volunteer interest, survey answers and a
 * follow-up date. All form state is remembered at the top of RolodexCard, above the step switch,
 * so moving between the steps keeps what was entered. The card reports results only through its
 * callbacks: onCall and onText get the phone string, onSkip gets nothing, and onSave gets the
 * collected values with the follow-up time as a UTC ISO-8601 string. The private helpers after the
 * composable run the same call, text, interest and save steps against MutableState holders passed
 * in by the caller.
 */
package com.drarirel.app.ui.rolodex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.contacts.ActionPlanItem
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.ui.contacts.SegmentBadge
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.models.VoterSegment
import com.drarirel.app.ui.shared.ConversationGuideView
import com.drarirel.app.ui.shared.SurveyQuestionsView
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.ConversationScripts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// MARK: - CardStep

enum class CardStep { PREP, LOG }

// MARK: - RolodexCard

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RolodexCard(
    item: ActionPlanItem,
    surveyQuestions: List<SurveyQuestionConfig> = emptyList(),
    onCall: (String) -> Unit,
    onText: (String) -> Unit,
    onSave: (
        method: OutreachMethod,
        outcome: ContactOutcome,
        notes: String,
        interest: VolunteerInterest?,
        surveyAnswers: Map<String, String>,
        scheduledDate: String?
    ) -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier
) {
    // contact is the person entry behind the match. It is read without null checks, so the header
    // and quick-dial sections assume it is always present.
    val contact = item.matchResult.personEntry
    // bestMatch can be null; every voter field below is reached through voter?.let or an explicit
    // null check, and the whole Voter Info block is skipped when there is no match.
    val voter   = item.matchResult.bestMatch

    // ── State ──────────────────────────────────────
    var step by remember { mutableStateOf(CardStep.PREP) }
    // Null means no method chosen yet. The PREP Call and Text buttons preselect it, and Save falls
    // back to CALL if it is still null.
    var selectedMethod by remember { mutableStateOf<OutreachMethod?>(null) }
    // Null until the user taps an outcome. It also gates the survey section, and Save substitutes
    // NO_ANSWER if it is still null.
    var selectedOutcome by remember { mutableStateOf<ContactOutcome?>(null) }
    var notes by remember { mutableStateOf("") }
    // Null means no interest chosen. Tapping the selected option again returns it to null.
    var volunteerInterest by remember { mutableStateOf<VolunteerInterest?>(null) }
    // Holds answers keyed by question id. An answer is added or replaced on each change, and its
    // key is removed when the view reports a null value.
    var surveyResponses by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Epoch milliseconds of the follow-up, or null for none. It is formatted in the device zone
    // for display and in UTC for saving.
    var followUpDateMillis by remember { mutableStateOf<Long?>(null) }
    var showFollowUpPicker by remember { mutableStateOf(false) }
    // Set to true when Save is pressed. It disables the Save button and swaps its icon for a
    // spinner. Only the catch branch sets it back to false.
    var isSaving by remember { mutableStateOf(false) }
    // Non-null only after onSave throws. It is cleared at the start of the next save attempt.
    var saveError by remember { mutableStateOf<String?>(null) }

    // ── Shared TextField colors ────────────────────
    val fieldColors = TextFieldDefaults.colors(
        unfocusedContainerColor = ThresholdColors.vcBg,
        focusedContainerColor   = ThresholdColors.vcBg,
        unfocusedTextColor      = Color.White,
        focusedTextColor        = Color.White,
        cursorColor             = ThresholdColors.vcPurple,
        focusedIndicatorColor   = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        unfocusedPlaceholderColor = ThresholdColors.vcSlate,
        focusedPlaceholderColor   = ThresholdColors.vcSlate,
    )

    // Modifier order matters here. The background is drawn at full size before verticalScroll, so
    // the rounded card stays fixed while its content scrolls, and the padding comes after the
    // scroll, so the 16dp inset scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ThresholdColors.vcBgCard, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ────────────────────────────────────────────
        // VoterHeader
        // ────────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 56dp circular avatar. clip comes before background so the translucent fill is cut
            // to the circle.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(ThresholdColors.vcPurple.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center
            ) {
                // Shows contact.initials as the avatar text, centred by the Box's
                // contentAlignment.
                Text(
                    text = contact.initials,
                    color = ThresholdColors.vcPurpleLight,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The contact's full name under the avatar, centred by the parent column's
            // CenterHorizontally.
            Text(
                text = contact.fullName,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // A single line of tags: the category label, then the segment badge, then the party
            // tag. The badge and the party tag appear only when their values exist.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The contact's category label in small slate text.
                Text(
                    text = contact.category.displayName,
                    color = ThresholdColors.vcSlate,
                    fontSize = 12.sp
                )

                // The segment badge is omitted when the match has no segment.
                item.matchResult.segment?.let { SegmentBadge(it, enabled = true) }

                // A party tag appears only when there is a voter match and it carries a
                // partyAffiliation. Its text and its 20%-alpha pill background both take the
                // colour from ThresholdColors.partyColor.
                voter?.let { v ->
                    v.partyAffiliation?.let { party ->
                        val partyColor = ThresholdColors.partyColor(party)
                        Text(
                            text = party,
                            color = partyColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .background(partyColor.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        )
                    }
                }
            }
        }

        // ────────────────────────────────────────────
        // StepPicker
        // ────────────────────────────────────────────
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // PREP has index 0 and LOG index 1. itemShape(index, 2) rounds only the outer ends of
            // the two-segment row, and the highlighted segment tracks the same step value the
            // action buttons below change.
            listOf(
                CardStep.PREP to "Prep",
                CardStep.LOG  to "Log"
            ).forEachIndexed { index, (s, label) ->
                SegmentedButton(
                    selected = step == s,
                    onClick  = { step = s },
                    shape    = SegmentedButtonDefaults.itemShape(index, 2)
                ) {
                    // The segment label comes from the paired string, not from the enum name.
                    Text(label)
                }
            }
        }

        // ────────────────────────────────────────────
        // Step content
        // ────────────────────────────────────────────
        when (step) {

            // ────────────────────────────────────────
            // PrepView
            // ────────────────────────────────────────
            CardStep.PREP -> {
                // VoterSummary
                if (voter != null) {
                    // This block sits inside the voter != null check, so the smart cast lets voter
                    // be used without ?. from here on.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Section heading for the voter summary.
                        Text(
                            text = "Voter Info",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )

                        // Vote history sparkline
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Shows at most the first four history entries, in list order, and an
                            // empty history leaves the row blank. A voted entry gets a teal check;
                            // any other entry gets a faded warning icon.
                            voter.voteHistory.take(4).forEach { entry ->
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top
                                ) {
                                    // The icon and its tint are both chosen from entry.voted, so
                                    // the two always agree.
                                    Icon(
                                        imageVector = if (entry.voted) Icons.Filled.CheckCircle
                                                      else Icons.Filled.Warning,
                                        contentDescription = null,
                                        tint = if (entry.voted) ThresholdColors.vcTeal
                                               else ThresholdColors.vcSlate.copy(alpha = 0.4f),
                                        modifier = Modifier.size(14.dp)
                                    )
                                    // take(7) cuts each election label to its first seven
                                    // characters to fit the narrow column. A shorter label is
                                    // shown whole.
                                    Text(
                                        text = entry.election.take(7),
                                        color = ThresholdColors.vcSlate,
                                        fontSize = 8.sp
                                    )
                                }
                            }
                        }
                    }

                    // Address
                    if (voter.residentialAddress.isNotBlank()) {
                        // Rendered only for a non-blank address, so an empty or whitespace-only
                        // address leaves no icon behind.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment     = Alignment.CenterVertically
                        ) {
                            // Decorative home icon, with no content description, in front of the
                            // address.
                            Icon(
                                imageVector        = Icons.Filled.Home,
                                contentDescription = null,
                                modifier           = Modifier.size(14.dp),
                                tint               = ThresholdColors.vcSlate
                            )
                            // Gap between the address icon and its text.
                            Spacer(modifier = Modifier.width(6.dp))
                            // The voter's residential address in small slate text.
                            Text(
                                text     = voter.residentialAddress,
                                color    = ThresholdColors.vcSlate,
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // QuickDial
                val hasPhone = !contact.phone.isNullOrBlank()

                // hasPhone is true only for a non-null, non-blank phone. Without a phone, the
                // number, its icon and the Call button are left out, and a weighted spacer takes
                // their place.
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    verticalAlignment     = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The phone icon and number appear only when hasPhone is true.
                    if (hasPhone) {
                        // Decorative teal phone icon in front of the number.
                        Icon(
                            imageVector        = Icons.Filled.Call,
                            contentDescription = null,
                            tint               = ThresholdColors.vcTeal,
                            modifier           = Modifier.size(14.dp)
                        )
                        // Gap between the phone icon and the number.
                        Spacer(modifier = Modifier.width(6.dp))
                        // The !! relies on hasPhone, because isNullOrBlank being false implies
                        // phone is non-null. weight(1f) lets the number take the free width and
                        // pushes the buttons to the right.
                        Text(
                            text     = contact.phone!!,
                            color    = ThresholdColors.vcTeal,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // Takes the width the number would have used, so the Text button stays at
                        // the right edge when there is no phone.
                        Spacer(modifier = Modifier.weight(1f))
                    }

                    // Call & Text action buttons
                    if (hasPhone) {
                        // The call shortcut exists only with a phone. It hands the raw phone
                        // string to onCall and does not change the step or the selected method.
                        IconButton(
                            onClick   = { onCall(contact.phone ?: "") },
                            modifier  = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(ThresholdColors.vcPurple)
                        ) {
                            // The call button's icon, with no content description.
                            Icon(Icons.Filled.Call, contentDescription = null)
                        }

                        // Spacing that is added only when the Call button is present.
                        Spacer(modifier = Modifier.width(4.dp))
                    }

                    // Always shown. Without a phone it passes an empty string to onText, and only
                    // its background colour changes, from the fixed colour to gray; it is not
                    // disabled.
                    IconButton(
                        onClick   = { onText(contact.phone ?: "") },
                        modifier  = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (hasPhone) Color(0xFF4CAF50) else Color.Gray
                            )
                    ) {
                        // The text button's icon, with no content description.
                        Icon(Icons.Filled.Sms, contentDescription = null)
                    }
                }

                // ActionButtons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Unlike the quick-dial icon, this button does not call onCall. It only
                    // preselects CALL and switches to the LOG step.
                    Button(
                        onClick = {
                            selectedMethod = OutreachMethod.CALL
                            step = CardStep.LOG
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThresholdColors.vcPurple.copy(alpha = 0.2f),
                            contentColor = ThresholdColors.vcPurpleLight
                        )
                    ) {
                        // Label for the button that preselects CALL.
                        Text("Call")
                    }

                    // Preselects TEXT and switches to LOG without calling onText.
                    Button(
                        onClick = {
                            selectedMethod = OutreachMethod.TEXT
                            step = CardStep.LOG
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThresholdColors.vcTeal.copy(alpha = 0.2f),
                            contentColor = ThresholdColors.vcTeal
                        )
                    ) {
                        // Label for the button that preselects TEXT.
                        Text("Text")
                    }
                }

                // Conversation guide for the contact's segment, if a script exists
                item.matchResult.segment?.let { segment ->
                    val modelSegment = try {
                        // Maps the match result's segment to VoterSegment by enum name. valueOf
                        // throws IllegalArgumentException when no constant has that name, and that
                        // case becomes null so the guide is left out instead of crashing.
                        VoterSegment.valueOf(segment.name)
                    } catch (e: IllegalArgumentException) {
                        // A segment name with no VoterSegment counterpart shows no conversation
                        // guide.
                        null
                    }
                    // The guide appears only when the segment maps and ConversationScripts.scripts
                    // has an entry for it. The guide also gets the contact's first name and a tip
                    // chosen by the contact's category.
                    modelSegment?.let { ms ->
                        ConversationScripts.scripts[ms]?.let { script ->
                            ConversationGuideView(
                                script,
                                contact.firstName,
                                ConversationScripts.getRelationshipTip(contact.category)
                            )
                        }
                    }
                }

                // Goes to LOG without touching selectedMethod, so it stays null or keeps whatever
                // was picked earlier.
                Button(
                    onClick = { step = CardStep.LOG },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThresholdColors.vcPurple
                    )
                ) {
                    // Label for the button that opens the LOG step.
                    Text("Log Outcome")
                }

                // Hands control straight to onSkip without saving anything or resetting the card's
                // state.
                TextButton(
                    onClick = onSkip,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Label for the skip button.
                    Text("Skip")
                }
            }

            // ────────────────────────────────────────
            // LogView
            // ────────────────────────────────────────
            CardStep.LOG -> {
                // Method picker
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Heading for the method picker.
                    Text(
                        text = "How did you reach out?",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // FlowRow wraps the method buttons onto more lines when they do not fit in one
                    // row.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One button per OutreachMethod constant, in declaration order, labelled
                        // with the raw enum name. Tapping selects that method, and tapping it
                        // again keeps it selected.
                        OutreachMethod.entries.forEach { method ->
                            val selected = selectedMethod == method
                            // The selected method is filled purple with white text, and the others
                            // use the card background with slate text.
                            Button(
                                onClick = { selectedMethod = method },
                                shape   = RoundedCornerShape(10.dp),
                                colors  = ButtonDefaults.buttonColors(
                                    containerColor = if (selected) ThresholdColors.vcPurple
                                                     else ThresholdColors.vcBg,
                                    contentColor   = if (selected) Color.White
                                                     else ThresholdColors.vcSlate
                                ),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                // Label is the enum's raw name, not a display name.
                                Text(method.name)
                            }
                        }
                    }
                }

                // Outcome picker
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Heading for the outcome picker.
                    Text(
                        text = "What was the outcome?",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Wrapping row for the outcome buttons.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One button per ContactOutcome constant, labelled by enum name. A tapped
                        // outcome cannot be cleared back to null, only replaced.
                        ContactOutcome.entries.forEach { outcome ->
                            val selected = selectedOutcome == outcome
                            // Highlighted only for the outcome equal to selectedOutcome.
                            Button(
                                onClick = { selectedOutcome = outcome },
                                shape   = RoundedCornerShape(8.dp),
                                colors  = ButtonDefaults.buttonColors(
                                    containerColor = if (selected) ThresholdColors.vcPurple
                                                     else ThresholdColors.vcBg,
                                    contentColor   = if (selected) Color.White
                                                     else ThresholdColors.vcSlate
                                )
                            ) {
                                // Label is the enum's raw name.
                                Text(outcome.name)
                            }
                        }
                    }
                }

                // Notes
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Heading for the notes field.
                    Text(
                        text = "Notes",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A field that shows 3 to 6 lines and is written straight into notes on every
                    // keystroke. The shared colors make its container match the card and hide the
                    // underline.
                    TextField(
                        value = notes,
                        onValueChange = { notes = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Add notes…") },
                        maxLines = 6,
                        minLines = 3,
                        colors = fieldColors,
                        shape = RoundedCornerShape(8.dp)
                    )
                }

                // Volunteer interest
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Heading for the volunteer-interest picker.
                    Text(
                        text = "Interested in volunteering?",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Each option gets weight(1f), so the buttons split the row width evenly
                    // whatever their count.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Works as a toggle. selected is captured per button, so tapping the
                        // current choice sets volunteerInterest back to null, and tapping another
                        // one replaces it.
                        VolunteerInterest.entries.forEach { interest ->
                            val selected = volunteerInterest == interest
                            // Highlighted only for the option equal to volunteerInterest.
                            Button(
                                onClick = { 
                                    volunteerInterest = if (selected) null else interest 
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (selected) ThresholdColors.vcPurple
                                                     else ThresholdColors.vcBg,
                                    contentColor   = if (selected) Color.White
                                                     else ThresholdColors.vcSlate
                                )
                            ) {
                                // Shows the option's displayName at 12sp so it fits in the narrow
                                // equal-width button.
                                Text(interest.displayName, fontSize = 12.sp)
                            }
                        }
                    }
                }

                // Survey Questions
                if (selectedOutcome != null && 
                    selectedOutcome != ContactOutcome.LEFT_MESSAGE && 
                    selectedOutcome != ContactOutcome.NO_ANSWER &&
                    surveyQuestions.isNotEmpty()) {
                    // Shown only when an outcome is chosen, that outcome is neither LEFT_MESSAGE
                    // nor NO_ANSWER, and questions exist. Answers already in surveyResponses
                    // remain after the section hides, and Save still sends them.
                    SurveyQuestionsView(
                        questions = surveyQuestions,
                        responses = surveyResponses,
                        onResponseChanged = { id, value ->
                            surveyResponses = if (value != null) surveyResponses + (id to value)
                                              else surveyResponses - id
                        }
                    )
                }

                // Follow-up picker
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The heading sits on the left, and the weighted spacer pushes the Clear
                    // button to the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Heading for the follow-up section.
                        Text(
                            text = "Schedule Follow-up",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )

                        // Takes the free width between the heading and the Clear button.
                        Spacer(modifier = Modifier.weight(1f))

                        // Clear appears only while a date is set. It resets the date to null, so
                        // the next press of the date button seeds a fresh date.
                        if (followUpDateMillis != null) {
                            // Clearing nulls only the date and leaves showFollowUpPicker as it
                            // was.
                            TextButton(onClick = { followUpDateMillis = null }) {
                                // Label for the clear action.
                                Text("Clear")
                            }
                        }
                    }

                    // Date display / picker button
                    Button(
                        onClick = {
                            if (followUpDateMillis == null) {
                                // The first press seeds a date three days ahead: 3*24*60*60*1000 =
                                // 259,200,000 ms, which fits in an Int before it is widened for
                                // the Long addition. Later presses keep the existing date and only
                                // flip showFollowUpPicker.
                                followUpDateMillis = System.currentTimeMillis() + (3 * 24 * 60 * 60 * 1000)
                            }
                            showFollowUpPicker = !showFollowUpPicker
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (followUpDateMillis != null) ThresholdColors.vcGold.copy(alpha = 0.15f) 
                                             else ThresholdColors.vcBg,
                            contentColor   = if (followUpDateMillis != null) ThresholdColors.vcGold
                                             else ThresholdColors.vcSlate
                        )
                    ) {
                        // Decorative calendar icon in front of the date text.
                        Icon(
                            imageVector = Icons.Filled.CalendarMonth,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        // Gap between the calendar icon and the date text.
                        Spacer(modifier = Modifier.width(6.dp))
                        // The text shows either the formatted date or a prompt, which also decides
                        // the gold or slate colours above.
                        val displayDate = followUpDateMillis?.let {
                            // No time zone is set on this formatter, so it uses the device
                            // default, while Save formats the same millis in UTC. Near midnight
                            // the day shown here can differ from the day saved.
                            SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(it))
                        } ?: "Set a reminder date"
                        // Shows the chosen date or the prompt in 12sp text.
                        Text(displayDate, fontSize = 12.sp)
                    }
                }

                // Error message
                saveError?.let { err ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(ThresholdColors.vcCoral.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Warning icon in coral, the same colour as the error text.
                        Icon(
                            imageVector = Icons.Filled.Warning,
                            contentDescription = null,
                            tint = ThresholdColors.vcCoral,
                            modifier = Modifier.size(14.dp)
                        )
                        // Gap between the warning icon and the error text.
                        Spacer(modifier = Modifier.width(6.dp))
                        // The text is the fixed message set in the save catch branch.
                        Text(
                            text = err,
                            color = ThresholdColors.vcCoral,
                            fontSize = 12.sp
                        )
                    }
                }

                // Save & Next
                val canSave = !isSaving
                // Disabled while isSaving is true. Missing choices fall back to CALL and
                // NO_ANSWER, so Save never blocks on them. onSave gets the notes as typed, even if
                // empty, and the survey map even if empty.
                Button(
                    onClick = {
                        isSaving = true
                        saveError = null
                        val method  = selectedMethod  ?: OutreachMethod.CALL
                        val outcome = selectedOutcome ?: ContactOutcome.NO_ANSWER
                        val iso8601Date = followUpDateMillis?.let {
                            // Simple ISO-8601 formatter
                            val date = Date(it)
                            // The quoted 'Z' is printed literally. It is a correct UTC marker only
                            // because the next line sets the formatter's zone to UTC.
                            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                            // Must be set before format, or the time would be written in the
                            // device zone with a misleading Z.
                            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                            // For example, millis 0 would become 1970-01-01T00:00:00.000Z.
                            sdf.format(date)
                        }
                        try {
                            // Only exceptions thrown synchronously inside onSave reach the catch.
                            // After a normal return, nothing in this composable sets isSaving back
                            // to false, so the button stays disabled with its spinner.
                            onSave(method, outcome, notes, volunteerInterest, surveyResponses, iso8601Date)
                        } catch (e: Exception) {
                            // Sets the message the error row above shows on the next
                            // recomposition.
                            saveError = "Failed to save. Tap to retry."
                            // Turns the Save button back on so the user can press it again.
                            isSaving = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = canSave,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThresholdColors.vcTeal
                    )
                ) {
                    // The spinner and the check icon take the same 18dp slot, so the button keeps
                    // its size while saving.
                    if (isSaving) {
                        // Small white spinner shown in place of the check icon while saving.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // Check icon shown when no save is in progress.
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    // Gap between the icon slot and the label.
                    Spacer(modifier = Modifier.width(8.dp))
                    // Button label, with the same text in both states.
                    Text(
                        text = "Save & Next",
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

// Event handlers for the rolodex card: the phone and text actions, the interest picker and the save
// handler.

// ---------------------------------------------------------------------------
// Handlers
// ---------------------------------------------------------------------------

private fun callPerson(onCall: (String) -> Unit, person: PersonEntry) {
    // Requires a non-null phone, because !! throws NullPointerException when phone is null. A
    // blank phone is passed through unchanged.
    onCall(person.phone!!)
}

/**
 * A null phone is sent as an empty string. Unlike callPerson, it never throws on a missing number.
 */
private fun textPerson(onText: (String) -> Unit, person: PersonEntry) {
    onText(person.phone ?: "")
}

/**
 * Replaces the held interest with no toggle-off. The holder's type does not allow null, so this
 * helper cannot clear the choice.
 */
private fun selectVolunteerInterest(
    interest: VolunteerInterest,
    volunteerInterest: MutableState<VolunteerInterest>,
) {
    // Writing value notifies any composition that reads this state.
    volunteerInterest.value = interest
}

/**
 * Does the same save as the composable's button, but against MutableState holders. Unlike the
 * button, it turns empty collections into nulls and puts no try/catch around onSave.
 */
private fun saveCard(
    onSave: (OutreachMethod, ContactOutcome, String?, VolunteerInterest, Map<String, String>?, String?) -> Unit,
    isSaving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    surveyResponses: MutableState<Map<String, String>>,
    followUpDateMillis: MutableState<Long?>,
    selectedMethod: MutableState<OutreachMethod>,
    selectedOutcome: MutableState<ContactOutcome>,
    notes: MutableState<String>,
    volunteerInterest: MutableState<VolunteerInterest>,
) {
    // Marks the save as running and clears any earlier error before the callback runs.
    isSaving.value = true
    saveError.value = null
    // An empty response map is sent as null rather than an empty map.
    val responsesToSave = surveyResponses.value.ifEmpty { null }
    // Follow-up date is sent as an ISO-8601 timestamp in UTC
    val followUpStr = followUpDateMillis.value?.let { millis ->
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The zone is set before formatting so the literal Z marks real UTC time.
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Formats the follow-up millis as the UTC timestamp string passed to onSave.
        format.format(Date(millis))
    }
    // Notes that are blank or whitespace-only go out as null. The method, outcome and interest are
    // passed as they are, because their holder types do not allow null.
    onSave(
        selectedMethod.value,
        selectedOutcome.value,
        notes.value.ifBlank { null },
        volunteerInterest.value,
        responsesToSave,
        followUpStr,
    )
    // Reached only when onSave returns normally. An exception from onSave skips this line and
    // leaves isSaving true.
    isSaving.value = false
}
