/*
 * Shows a full-screen detail sheet for one household record, where the user can read the record,
 * write a note, answer survey questions and move to other records at the same address. The note,
 * the survey answers and the saved flag are local Compose state. Both write paths read that state
 * and pass the id, a status, an optional sub-status, the note and the answers to onStatusChange,
 * then call onDismiss. An unvisited record writes through StatusFlowButtons. Any other record, or
 * an unvisited one with a note or answers, writes through the Save button. Rows for other records
 * call onSwitchTo, and the LaunchedEffect then reloads the note for the new record.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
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
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.theme.ThresholdColors
import java.util.Calendar

/**
 * Used for both the sheet body and the top bar container, so the bar and the content share one
 * background.
 */
private val sheetBg = Color(0xFF0A0D1A)

/**
 * onStatusChange gets the household id, a status, an optional sub-status, the note, and the survey
 * answers. The note is null when the text is empty, and the answers are null when none were given.
 */
@Composable
fun HouseholdDetailSheet(
    household: Household,
    allHouseholds: List<Household>,
    surveyQuestions: List<SurveyQuestionConfig>,
    onStatusChange: (String, CanvassStatus, OtherSubStatus?, String?, Map<String, String>?) -> Unit,
    onSwitchTo: (Household) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts from the record's last note, or an empty string when it has none. It is not keyed on
    // the household id, so the LaunchedEffect below has to reset it after a switch.
    var noteText by remember { mutableStateOf(household.lastNote ?: "") }
    // Keyed by survey question id and holding at most one answer per question. Remembered per
    // household, so switching to another member starts with no answers.
    val surveyResponses = remember(household.id) { mutableStateMapOf<String, String>() }
    // Becomes true only after Save is clicked. It then disables the Save button, turns it gray and
    // changes its label to "Saved".
    var hasSaved by remember { mutableStateOf(false) }

    // Sync noteText when navigating to a different household
    LaunchedEffect(household.id) {
        // Also runs on first composition. Any typing that was not saved is overwritten by the new
        // record's last note.
        noteText = household.lastNote ?: ""
    }

    // Recomputed on each recomposition from the full list. It keeps records that share this
    // record's addressGroupKey and drops the current one. For example, three records with one key
    // give two rows here.
    val householdMembers = allHouseholds.filter { h ->
        h.id != household.id &&
                h.addressGroupKey == household.addressGroupKey
    }

    // Counts whole calendar years only, ignoring month and day. A birth year 40 years before the
    // current year shows as 40. With no birth year the age stays null and is not shown.
    val age = household.birthYear?.let {
        Calendar.getInstance().get(Calendar.YEAR) - it
    }

    // The top bar stays fixed, and only the inner column below it scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(sheetBg)
    ) {
        // Top bar
        TopAppBar(
            title = {},
            actions = {
                TextButton(onClick = onDismiss) {
                    // Done only dismisses the sheet. The note and survey answers are not passed to
                    // onStatusChange on this path.
                    Text("Done", color = ThresholdColors.vcTeal, fontWeight = FontWeight.Bold)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = sheetBg)
        )

        // Holds the scrolling content, with 20dp of padding and 20dp between sections.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // ── Header ─────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    // Puts the name and the age on one line, so the age reads as a suffix after a
                    // comma.
                    Row {
                        Text(
                            "${household.fullName}",
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Drawn at lower opacity than the name so the age reads as secondary.
                        age?.let {
                            Text(
                                ", $it",
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Shown only when the party is non-null and non-empty. The text and a
                    // 15%-alpha pill behind it both take the color from partyColor.
                    household.party?.takeIf { it.isNotEmpty() }?.let { party ->
                        val c = ThresholdColors.partyColor(party)
                        Text(
                            party,
                            color = c,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .clip(CircleShape)
                                .background(c.copy(alpha = 0.15f))
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
                // No badge is drawn for unvisited records, because the Status section below shows
                // the status picker instead.
                if (household.canvassStatus != CanvassStatus.UNVISITED) {
                    StatusBadge(
                        label = household.statusDisplayLabel,
                        color = household.canvassStatus.color,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }

            // ── Address ─────────────────────────────────────
            Column {
                SectionLabel("ADDRESS")
                // Shows displayAddress as given. The city and zip follow on the next line, joined
                // by a comma.
                Text(
                    household.displayAddress,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "${household.city}, ${household.zip}",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 15.sp
                )
            }

            // ── Status ───────────────────────────────────────
            Column {
                SectionLabel("STATUS")
                // Unvisited records get the status picker. It is given an empty question list and
                // empty responses, so the survey answers come from this sheet's own map inside the
                // callback. The callback ignores the picker's fourth argument.
                if (household.canvassStatus == CanvassStatus.UNVISITED) {
                    // A note from the picker takes precedence. Otherwise the sheet's note is used,
                    // and an empty note becomes null. For example, a picker note of null with an
                    // empty text field sends null. After the callback the sheet is dismissed.
                    StatusFlowButtons(
                        id = household.id,
                        firstName = household.firstName,
                        surveyQuestions = emptyList(),
                        status = null,
                        subStatus = null,
                        responses = emptyMap(),
                        note = null,
                        onCancel = onDismiss,
                        onStatusChange = { status, sub, notes, _ ->
                            val responses = surveyResponses.toMap().takeIf { it.isNotEmpty() }
                            // The note typed in this sheet's Notes field goes with the status.
                            onStatusChange(household.id, status, sub, notes ?: noteText.ifEmpty { null }, responses)
                            onDismiss()
                        },
                    )
                } else {
                    // Show current status with relative time
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Visited records show a read-only label here. Changing a visited status
                        // is not offered in this sheet.
                        Text(
                            household.canvassStatus.label,
                            color = Color.White,
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                        )
                        // The relative visit time is added, with its spacer, only when the record
                        // provides one.
                        household.relativeVisitString?.let { relative ->
                            Spacer(Modifier.width(8.dp))
                            Text(
                                relative,
                                color = Color.White.copy(alpha = 0.4f),
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }

            // ── Notes ────────────────────────────────────────
            Column {
                SectionLabel("NOTES")
                // Edits change only noteText. Nothing is sent until the status picker or the Save
                // button sends it. The field grows from 3 to 6 visible lines.
                OutlinedTextField(
                    value = noteText,
                    onValueChange = { noteText = it },
                    placeholder = { Text("Add a note...", color = Color.White.copy(alpha = 0.3f)) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 6,
                    minLines = 3,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.White.copy(alpha = 0.08f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.08f),
                        cursorColor = ThresholdColors.vcTeal,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    )
                )
            }

            // ── Survey Questions ──────────────────────────────
            if (surveyQuestions.isNotEmpty()) {
                // Shown only when the caller passes at least one question.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionLabel("SURVEY")
                    // Each question renders as its label followed by an input. Answers are read
                    // from and written to surveyResponses by question id.
                    for (q in surveyQuestions) {
                        Column {
                            Text(
                                q.label,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(6.dp))
                            // Chips are used only for select questions that have options. A select
                            // question with null or empty options falls through to the free-text
                            // field.
                            if (q.type == "select" && !q.options.isNullOrEmpty()) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    for (opt in q.options) {
                                        // A chip counts as selected when the stored answer for
                                        // this question equals its text.
                                        val isSelected = surveyResponses[q.id] == opt
                                        Text(
                                            opt,
                                            color = if (isSelected) Color.White else Color.White.copy(
                                                alpha = 0.5f
                                            ),
                                            fontSize = 13.sp,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(
                                                    if (isSelected) ThresholdColors.vcPurple
                                                    else Color.White.copy(alpha = 0.06f)
                                                )
                                                .clickable {
                                                    // Tapping the selected chip removes the key rather
                                                    // than storing an empty value. Tapping a different
                                                    // chip replaces the answer, so only one option per
                                                    // question is stored.
                                                    if (isSelected) surveyResponses.remove(q.id)
                                                    else surveyResponses[q.id] = opt
                                                }
                                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                        )
                                    }
                                }
                            } else {
                                // Free-text answers are stored on every keystroke. Clearing the
                                // field leaves an empty-string entry for the question, so the map
                                // stays non-empty.
                                OutlinedTextField(
                                    value = surveyResponses[q.id] ?: "",
                                    onValueChange = { surveyResponses[q.id] = it },
                                    placeholder = { Text(q.label, color = Color.White.copy(alpha = 0.3f)) },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = Color.White,
                                        unfocusedTextColor = Color.White,
                                        focusedContainerColor = Color.White.copy(alpha = 0.06f),
                                        unfocusedContainerColor = Color.White.copy(alpha = 0.06f),
                                        cursorColor = ThresholdColors.vcTeal,
                                        focusedBorderColor = Color.Transparent,
                                        unfocusedBorderColor = Color.Transparent,
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // ── Household member switcher ───────────────────
            if (householdMembers.isNotEmpty()) {
                // Listed only when other records share the address group.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("HOUSEHOLD")
                    for (member in householdMembers) {
                        // Uses the same whole-year formula as the header age.
                        val memberAge = member.birthYear?.let {
                            Calendar.getInstance().get(Calendar.YEAR) - it
                        }
                        // Tapping anywhere in the row calls onSwitchTo with that record. Pending
                        // edits are not sent first.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.06f))
                                .clickable { onSwitchTo(member) }
                                .padding(12.dp),
                        ) {
                            // The weight makes the name column take the free width, which pushes
                            // the status chip and the arrow to the row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                Row {
                                    Text(
                                        member.fullName,
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    memberAge?.let {
                                        Text(
                                            ", $it",
                                            color = Color.White.copy(alpha = 0.5f),
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                                // The unit line appears only when apt is non-null and non-empty.
                                member.apt?.takeIf { it.isNotEmpty() }?.let {
                                    Text(
                                        "Unit $it",
                                        color = Color.White.copy(alpha = 0.5f),
                                        fontSize = 13.sp
                                    )
                                }
                            }
                            // As in the header, unvisited members get no status chip.
                            if (member.canvassStatus != CanvassStatus.UNVISITED) {
                                val statusLabel = member.canvassStatus.label
                                Text(
                                    statusLabel,
                                    color = member.canvassStatus.color,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(member.canvassStatus.color.copy(alpha = 0.15f))
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                )
                                // Separates the chip from the arrow. It is added only when the
                                // chip is drawn, so the arrow keeps its place otherwise.
                                Spacer(Modifier.width(8.dp))
                            }
                            // Part of the clickable row, with no click handler of its own.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowForwardIos,
                                contentDescription = "View",
                                tint = Color.White.copy(alpha = 0.3f),
                                modifier = Modifier.size(12.dp)
                            )
                        }
                    }
                }
            }

            // Save button
            val hasChanges = household.canvassStatus != CanvassStatus.UNVISITED ||
                    noteText.isNotEmpty() ||
                    surveyResponses.isNotEmpty()
            // hasChanges is true when the record is already visited, the note is non-empty, or any
            // answer is stored. An unvisited record with no note and no answers therefore has no
            // Save button and must use the status picker.
            if (hasChanges) {
                // Save sends the record's current status unchanged, with a null sub-status. The
                // note becomes null when it is empty, and the answers become null when the map is
                // empty. For example, a visited record with no note and no answers sends the id,
                // its status, null, null, null.
                Button(
                    onClick = {
                        val responses = surveyResponses.toMap().takeIf { it.isNotEmpty() }
                        onStatusChange(
                            household.id,
                            household.canvassStatus,
                            null,
                            noteText.ifEmpty { null },
                            responses
                        )
                        hasSaved = true
                        onDismiss()
                    },
                    enabled = !hasSaved,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (hasSaved) Color.Gray else ThresholdColors.vcTeal,
                        contentColor = Color.White,
                    )
                ) {
                    // The label follows hasSaved, matching the gray container color above.
                    Text(
                        if (hasSaved) "Saved" else "Save",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                }
            }

        }
    }
}

/**
 * Dim small heading used at the top of each section. Its 4dp bottom padding separates it from the
 * section's content.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 4.dp)
    )
}
