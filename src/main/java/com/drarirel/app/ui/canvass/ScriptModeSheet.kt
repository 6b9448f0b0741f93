/*
 * A full-width sheet that takes a volunteer through one door. It shows the campaign's script text
 * with its placeholders filled in, lets the volunteer pick an outcome, answer survey questions and
 * write a note, and hands all of it to the caller only when Save is tapped. The outcome,
 * sub-status, note and answers live in local state keyed on the household id, so they start from
 * the household's saved values and start again whenever another person is shown. A left swipe
 * passes the next person at the same address to the caller, which decides what is shown next.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.CanvassScriptConfig
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.shared.SurveyQuestionsView
import com.drarirel.app.ui.theme.ThresholdColors

/**
 * A fixed dark background for the sheet, set here rather than taken from the theme.
 */
private val scriptBg = Color(0xFF0A0D1A)

/**
 * Script mode for one door: the campaign's canvass script (introduction, talking points, its steps
 * and the closing, with the candidate's and volunteer's names filled in), the door's outcome, the
 * survey and a note. Save hands them to [onSaveStatus]; a swipe to the left moves on to the next
 * person at the same address.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScriptModeSheet(
    household: Household,
    allHouseholds: List<Household>,
    scriptConfig: CanvassScriptConfig?,
    candidateName: String,
    volunteerName: String,
    surveyQuestions: List<SurveyQuestionConfig>,
    onSaveStatus: (String, CanvassStatus, OtherSubStatus?, String?, Map<String, String>?) -> Unit,
    onSwipeNext: (Household) -> Unit,
    onDone: () -> Unit,
) {
    // remember(household.id) rebuilds these when the sheet shows another person, so edits to one
    // door never carry over to the next.
    var status by remember(household.id) { mutableStateOf(household.canvassStatus) }
    // The saved sub-status is a raw value matched against the enum's values; a null or unmatched
    // value gives null.
    var subStatus by remember(household.id) { mutableStateOf(OtherSubStatus.entries.firstOrNull { it.value == household.subStatus }) }
    var note by remember(household.id) { mutableStateOf(household.lastNote.orEmpty()) }
    // A snapshot map, so the survey view's edits recompose this sheet; it starts as a copy of the
    // saved responses.
    val answers = remember(household.id) { mutableStateMapOf<String, String>().apply { putAll(household.surveyResponses.orEmpty()) } }
    // The people at this address, in list order; the swipe goes to the one after this person.
    val sameAddress = allHouseholds.filter { it.addressGroupKey == household.addressGroupKey }
    // here is -1 when the household is not in the list; the next line then picks the first person
    // at the address.
    val here = sameAddress.indexOfFirst { it.id == household.id }
    // With three people at the address and this one at index 2, (2 + 1).mod(3) = 0, so the swipe
    // wraps to the first; a lone person gives null, and the id check drops this same household.
    val next = sameAddress.takeIf { it.size > 1 }?.get((here + 1).mod(sameAddress.size))?.takeIf { it.id != household.id }
    // Replaces the three placeholders in each script text, so "{name}" becomes the household's
    // first name and "{volunteer}" the volunteer's name.
    fun fill(text: String) = text.replace("{candidate}", candidateName).replace("{volunteer}", volunteerName).replace("{name}", household.firstName)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(scriptBg)
            .pointerInput(next?.id) {
                var dragged = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged < -120f && next != null) onSwipeNext(next) },
                    onHorizontalDrag = { _, amount -> dragged += amount },
                )
            }
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(household.fullName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(household.displayAddress, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            TextButton(onClick = onDone) { Text("Done", color = ThresholdColors.vcTeal, fontWeight = FontWeight.Bold) }
        }

        // Each script part shows only when the config has it; a null config shows none of them.
        scriptConfig?.introduction?.let { ScriptText("INTRODUCTION", fill(it)) }
        scriptConfig?.talkingPoints?.let { ScriptText("TALKING POINTS", fill(it)) }
        scriptConfig?.steps.orEmpty().forEach { step ->
            Text(fill(step.label), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            val options = step.options.orEmpty()
            // A choice step whose options name door outcomes records that outcome.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                options.forEach { option ->
                    val outcome = CanvassStatus.entries.firstOrNull { it.value == option.value }
                    StatusButtonLabel(option.label, outcome?.color ?: ThresholdColors.canvassBlue, {
                        if (outcome != null) { status = outcome; subStatus = null }
                    }, selected = outcome != null && status == outcome)
                }
            }
        }
        // When the script has no steps, or there is no script, three fixed outcome buttons stand
        // in, so an outcome can still be chosen.
        if (scriptConfig?.steps.isNullOrEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(CanvassStatus.SUPPORTER, CanvassStatus.UNDECIDED, CanvassStatus.NOT_SUPPORTER).forEach { outcome ->
                    StatusButtonLabel(outcome.label, outcome.color, { status = outcome; subStatus = null }, selected = status == outcome)
                }
            }
        }
        // Not Home is always offered; it records OTHER with the NOT_HOME sub-status, and its
        // selected look depends on the sub-status alone.
        StatusButtonLabel("Not Home", ThresholdColors.canvassNoContact, {
            status = CanvassStatus.OTHER; subStatus = OtherSubStatus.NOT_HOME
        }, selected = subStatus == OtherSubStatus.NOT_HOME)

        // The survey shows only for outcomes that take answers; a null value from the view removes
        // that question's answer.
        if (status.allowsSurveyAnswers && surveyQuestions.isNotEmpty()) {
            SurveyQuestionsView(surveyQuestions, answers, { id, value -> if (value == null) answers.remove(id) else answers[id] = value })
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(status.notePrompt, color = Color.White.copy(alpha = 0.4f)) },
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
        )
        scriptConfig?.closing?.let { ScriptText("CLOSING", fill(it)) }

        // The note goes as null when blank, and the answers only when the outcome takes them and
        // at least one exists, else null; Save stays disabled while the outcome is UNVISITED.
        TextButton(
            onClick = {
                onSaveStatus(household.id, status, subStatus, note.ifBlank { null }, answers.toMap().takeIf { status.allowsSurveyAnswers && it.isNotEmpty() })
            },
            enabled = status != CanvassStatus.UNVISITED,
        ) { Text("Save", color = ThresholdColors.vcTeal, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        // The hint names the person that a left swipe would open.
        if (next != null) {
            Text("Swipe left for ${next.fullName}, also at this address", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun ScriptText(title: String, text: String) {
    Column {
        Text(title, color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(text, color = Color.White, fontSize = 15.sp)
    }
}
