/*
 * An inline recorder for one door's visit, driven by a small step machine. The step moves from the
 * outcome buttons (or the Other sub-menu) to one survey question at a time and ends at the note.
 * Every choice is saved at once through onStatusChange rather than at the end, and a save without
 * a note of its own carries the note typed so far. advanceAfterStatus records the state before
 * each outcome so Undo can restore it and save it again, and advanceQuestion walks the questions
 * in order before moving to the note. All state is remembered per id, so another door starts
 * fresh.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.theme.ThresholdColors

/**
 * A door's inline status flow: the outcome buttons (Supporter / Undecided / Opposed / Not Home, or
 * Other → Refused / N/A / Moved / Dec.), then the campaign's survey questions one at a time for an
 * outcome that takes answers, then a note. Each choice is saved as it is made; Undo steps back to
 * the choice before it, and undoing the first choice sets the door back to unvisited.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StatusFlowButtons(
    id: String,
    firstName: String,
    surveyQuestions: List<SurveyQuestionConfig>,
    status: CanvassStatus?,
    subStatus: OtherSubStatus?,
    responses: Map<String, String>,
    note: String?,
    onStatusChange: (CanvassStatus, OtherSubStatus?, String?, Map<String, String>?) -> Unit,
    onCancel: () -> Unit,
) {
    // A null status is treated as UNVISITED, so the flow always has an outcome to compare the
    // buttons against.
    val chosenStatus = remember(id) { mutableStateOf(status ?: CanvassStatus.UNVISITED) }
    val chosenSubStatus = remember(id) { mutableStateOf(subStatus) }
    val answers = remember(id) { mutableStateMapOf<String, String>().apply { putAll(responses) } }
    // The stack Undo pops from; only advanceAfterStatus pushes to it, once per outcome chosen,
    // never per survey answer.
    val actionHistory = remember(id) { mutableStateOf(emptyList<PersistedSnapshot>()) }
    val step = remember(id) { mutableStateOf(FlowStep.BUTTONS) }
    // The position in surveyQuestions; it is read only while the step is QUESTION.
    val qIndex = remember(id) { mutableStateOf(0) }
    var noteText by remember(id) { mutableStateOf(note.orEmpty()) }
    // A save without a note of its own carries the note typed so far.
    val onAutosave: (CanvassStatus, OtherSubStatus?, String?, Map<String, String>) -> Unit = { s, sub, n, r ->
        onStatusChange(s, sub, n ?: noteText.ifBlank { null }, r)
    }
    // Passes this composable's state holders to advanceAfterStatus, which updates them in place.
    fun choose(s: CanvassStatus, sub: OtherSubStatus?) =
        advanceAfterStatus(answers, surveyQuestions, chosenStatus, chosenSubStatus, actionHistory, onAutosave, step, qIndex, s, sub)

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The prompt shows only above the outcome buttons.
        when (step.value) {
            FlowStep.BUTTONS -> Text("How did $firstName answer?", color = ThresholdColors.canvassMutedInk, fontSize = 12.sp)
            else -> Unit
        }
        when (step.value) {
            FlowStep.BUTTONS -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val current = chosenStatus.value
                StatusButtonLabel("Supporter", ThresholdColors.canvassGreen, { choose(CanvassStatus.SUPPORTER, null) }, selected = current == CanvassStatus.SUPPORTER)
                StatusButtonLabel("Undecided", ThresholdColors.canvassOrange, { choose(CanvassStatus.UNDECIDED, null) }, selected = current == CanvassStatus.UNDECIDED)
                StatusButtonLabel("Opposed", ThresholdColors.canvassRed, { choose(CanvassStatus.NOT_SUPPORTER, null) }, selected = current == CanvassStatus.NOT_SUPPORTER)
                // Not Home is chosen and saved at once as OTHER with NOT_HOME, while Other only
                // opens the sub-menu and saves nothing; Other shows selected for any other OTHER
                // sub-status, including none.
                StatusButtonLabel("Not Home", ThresholdColors.canvassNoContact, { choose(CanvassStatus.OTHER, OtherSubStatus.NOT_HOME) },
                    selected = chosenSubStatus(chosenSubStatus) == OtherSubStatus.NOT_HOME)
                StatusButtonLabel("Other", Color.Gray, { step.value = FlowStep.OTHER_MENU },
                    selected = current == CanvassStatus.OTHER && chosenSubStatus(chosenSubStatus) != OtherSubStatus.NOT_HOME)
            }
            // Four fixed columns in a 40dp-high grid with scrolling off, so the four sub-statuses
            // sit in one row.
            FlowStep.OTHER_MENU -> LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxWidth().height(40.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                userScrollEnabled = false,
            ) {
                val others = listOf(
                    "Refused" to OtherSubStatus.REFUSED,
                    "N/A" to OtherSubStatus.INACCESSIBLE,
                    "Moved" to OtherSubStatus.MOVED,
                    "Dec." to OtherSubStatus.DECEASED,
                )
                others.forEach { (label, sub) ->
                    item {
                        StatusButtonLabel(label, Color.Gray, { choose(CanvassStatus.OTHER, sub) }, selected = chosenSubStatus(chosenSubStatus) == sub)
                    }
                }
            }
            FlowStep.QUESTION -> {
                // advanceAfterStatus sets qIndex to 0 and enters this step only when the list has
                // questions, and advanceQuestion leaves the step instead of moving past the last
                // index.
                val question = surveyQuestions[qIndex.value]
                Text(question.label, color = ThresholdColors.canvassInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                val options = question.options
                // A select question with options becomes one pill per option; any other type, or a
                // select without options, falls back to free text.
                if (question.type == "select" && !options.isNullOrEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        options.forEach { option ->
                            StatusButtonLabel(option, ThresholdColors.canvassBlue, {
                                // A tap stores the answer, saves at once and moves on, so a select
                                // question needs no Next.
                                answers[question.id] = option
                                onAutosave(chosenStatus.value, chosenSubStatus.value, null, answers.toMap())
                                advanceQuestion(surveyQuestions, step, qIndex)
                            }, selected = answers[question.id] == option)
                        }
                    }
                } else {
                    // Typed answers are kept in the map as they change, and emptying the field
                    // removes the key, but they are saved only when Next or Skip is tapped.
                    OutlinedTextField(
                        value = answers[question.id].orEmpty(),
                        onValueChange = { if (it.isEmpty()) answers.remove(question.id) else answers[question.id] = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = ThresholdColors.canvassInk, unfocusedTextColor = ThresholdColors.canvassInk),
                    )
                }
                // The label reads Next once the question has an answer, else Skip; both save the
                // answers so far and advance.
                TextButton(onClick = {
                    onAutosave(chosenStatus.value, chosenSubStatus.value, null, answers.toMap())
                    advanceQuestion(surveyQuestions, step, qIndex)
                }) { Text(if (answers.containsKey(question.id)) "Next" else "Skip", color = ThresholdColors.canvassBlue) }
            }
            FlowStep.NOTES -> {
                OutlinedTextField(
                    value = noteText,
                    onValueChange = { noteText = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(chosenStatus.value.notePrompt, color = ThresholdColors.canvassMutedInk) },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = ThresholdColors.canvassInk, unfocusedTextColor = ThresholdColors.canvassInk),
                )
                // Done sends the trimmed note with the outcome and answers, then closes the flow
                // through onCancel.
                TextButton(onClick = {
                    onAutosave(chosenStatus.value, chosenSubStatus.value, noteText.trim(), answers.toMap())
                    onCancel()
                }) { Text("Done", color = ThresholdColors.canvassBlue, fontWeight = FontWeight.Bold) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (actionHistory.value.isNotEmpty()) {
                // Pops the latest snapshot, where a null status stands for UNVISITED; its answers
                // replace the current ones, the flow returns to the outcome buttons and the
                // restored values are saved at once.
                TextButton(onClick = {
                    val previous = actionHistory.value.last()
                    actionHistory.value = actionHistory.value.dropLast(1)
                    chosenStatus.value = previous.status ?: CanvassStatus.UNVISITED
                    chosenSubStatus.value = previous.subStatus
                    answers.clear(); answers.putAll(previous.responses)
                    step.value = FlowStep.BUTTONS
                    onStatusChange(chosenStatus.value, previous.subStatus, previous.note, previous.responses)
                }) { Text("Undo", color = ThresholdColors.canvassMutedInk) }
            }
            // Back leaves the sub-menu without saving, since Other itself saved nothing.
            if (step.value == FlowStep.OTHER_MENU) {
                TextButton(onClick = { step.value = FlowStep.BUTTONS }) { Text("Back", color = ThresholdColors.canvassMutedInk) }
            }
        }
    }
}

/** The sub-status chosen in the flow, null while none is. */
internal fun chosenSubStatus(chosenSubStatusState: MutableState<OtherSubStatus?>): OtherSubStatus? = chosenSubStatusState.value

/**
 * Saves an outcome chosen in the flow (keeping the choice before it for Undo), then moves on to the
 * survey when that outcome takes answers and the campaign asks questions, else to the note.
 */
internal fun advanceAfterStatus(
    responses: SnapshotStateMap<String, String>,
    surveyQuestions: List<SurveyQuestionConfig>,
    chosenStatusState: MutableState<CanvassStatus>,
    chosenSubStatusState: MutableState<OtherSubStatus?>,
    actionHistory: MutableState<List<PersistedSnapshot>>,
    onAutosave: (CanvassStatus, OtherSubStatus?, String?, Map<String, String>) -> Unit,
    stepState: MutableState<FlowStep>,
    qIndexState: MutableState<Int>,
    status: CanvassStatus,
    subStatus: OtherSubStatus?,
) {
    // The snapshot holds the state before this choice; UNVISITED is stored as a null status, and
    // the note is stored as null because it is not captured here.
    val before = chosenStatusState.value
    actionHistory.value = actionHistory.value + PersistedSnapshot(
        status = before.takeIf { it != CanvassStatus.UNVISITED },
        subStatus = chosenSubStatusState.value,
        responses = responses.toMap(),
        note = null,
    )
    chosenStatusState.value = status
    chosenSubStatusState.value = subStatus
    // An outcome that does not take answers clears them before the save, so the save then sends an
    // empty map.
    if (!status.allowsSurveyAnswers) responses.clear()
    // Saved before the step changes, with a null note so onAutosave fills in the note typed so
    // far.
    onAutosave(status, subStatus, null, responses.toMap())
    // The survey comes only when the outcome takes answers and there is at least one question;
    // otherwise the flow goes straight to the note.
    if (status.allowsSurveyAnswers && surveyQuestions.isNotEmpty()) {
        qIndexState.value = 0
        stepState.value = FlowStep.QUESTION
    } else {
        stepState.value = FlowStep.NOTES
    }
}

private fun advanceQuestion(surveyQuestions: List<SurveyQuestionConfig>, stepState: MutableState<FlowStep>, qIndexState: MutableState<Int>) {
    // With 3 questions the index goes 0 → 1 → 2; advancing from 2 (2 + 1 = 3, not below 3) moves
    // to NOTES and leaves the index at 2.
    if (qIndexState.value + 1 < surveyQuestions.size) qIndexState.value += 1 else stepState.value = FlowStep.NOTES
}

/** One choice of the flow: a pill in the outcome's colour, filled when it is the chosen one. */
@Composable
fun StatusButtonLabel(
    label: String,
    color: Color,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    selected: Boolean,
) {
    val shape = RoundedCornerShape(10.dp)
    // Clip comes before background so the fill follows the rounded shape; an unselected pill gets
    // a 10% tint of the colour with a half-opaque border, and its selected state and button role
    // are exposed to accessibility services.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) color else color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.5f), shape)
            .semantics { this.selected = selected; role = Role.Button }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (icon != null) {
            // The optional icon takes the same white-or-colour tint as the label, so it matches
            // the pill's selected state.
            Icon(icon, contentDescription = null, tint = if (selected) Color.White else color, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
        }
        // maxLines = 1 keeps each pill one line high, so pills line up in the rows and the grid.
        Text(label, color = if (selected) Color.White else color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
