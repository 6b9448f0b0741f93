/*
 * Renders a titled list of survey questions and reports edits to the caller. Each question is
 * shown either as a single-line text field or as a button that opens a bottom sheet of choices.
 * SurveyQuestionsView looks up each question's answer in responses by id and passes it down. Edits
 * travel back up through closures that attach the question id. No answers are stored here, so the
 * caller must write onResponseChanged results back into responses before the screen shows them. In
 * both input kinds, null means unanswered.
 */
package com.drarirel.app.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.theme.ThresholdColors

/**
 * Questions render in list order. A question whose id is absent from responses shows as
 * unanswered, because the map lookup yields null. Questions that share an id read and overwrite
 * the same answer.
 */
@Composable
fun SurveyQuestionsView(
    questions: List<SurveyQuestionConfig>,
    responses: Map<String, String?>,
    onResponseChanged: (String, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = "Survey",
            color = Color.White,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
        // Each closure captures its own question, so the item only ever reports a bare value.
        questions.forEach { question ->
            SurveyQuestionItem(
                question = question,
                currentValue = responses[question.id],
                onValueChanged = { value -> onResponseChanged(question.id, value) }
            )
        }
    }
}

/**
 * Shows a picker only when the type is exactly "select" and at least one option exists. Any other
 * type, or a select whose options are null or empty, falls back to a text field.
 */
@Composable
private fun SurveyQuestionItem(
    question: SurveyQuestionConfig,
    currentValue: String?,
    onValueChanged: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = question.label,
            color = ThresholdColors.vcSlate,
            style = MaterialTheme.typography.labelSmall
        )
        // Copying options into a local lets the null check in the condition smart-cast it to a
        // non-null list for SelectField.
        val options = question.options
        if (question.type == "select" && !options.isNullOrEmpty()) {
            SelectField(
                title = question.label,
                options = options,
                currentValue = currentValue,
                onValueChanged = onValueChanged
            )
        } else {
            // The field is controlled: it displays only currentValue, so typed text appears only
            // after the caller stores it and recomposes with the new value.
            OutlinedTextField(
                value = currentValue ?: "",
                // An empty text field clears the response
                onValueChange = { text -> onValueChanged(text.ifEmpty { null }) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = question.label,
                        color = ThresholdColors.vcSlate
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = ThresholdColors.vcBg,
                    unfocusedContainerColor = ThresholdColors.vcBg,
                    cursorColor = Color.White,
                    focusedBorderColor = ThresholdColors.vcPurple,
                    unfocusedBorderColor = Color.Transparent
                )
            )
        }
    }
}

/**
 * Shows the current answer on a full-width button. Tapping it opens a modal sheet with a clearing
 * row followed by every option. Picking any row reports its value and closes the sheet.
 */
@Composable
private fun SelectField(
    title: String,
    options: List<String>,
    currentValue: String?,
    onValueChanged: (String?) -> Unit,
) {
    // Each field instance keeps its own flag, so each question's sheet opens independently. Plain
    // remember does not keep the open state across activity recreation.
    var showSheet by remember { mutableStateOf(false) }
    // Opens the sheet straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    TextButton(
        onClick = { showSheet = true },
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(ThresholdColors.vcBg)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no answer, this shows a placeholder in the muted color. A long answer is cut to
            // one line with an ellipsis. weight(1f) gives the text the remaining width so the icon
            // stays at the right edge.
            Text(
                text = currentValue ?: "Select...",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (currentValue != null) Color.White else ThresholdColors.vcSlate,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 4.dp)
            )
            Icon(
                imageVector = Icons.Filled.UnfoldMore,
                contentDescription = "Expand options",
                tint = ThresholdColors.vcSlate,
                modifier = Modifier.size(16.dp)
            )
        }
    }

    // The sheet is in composition only while showSheet is true. Dismissing by swipe or scrim tap
    // resets the flag without reporting any value.
    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = ThresholdColors.vcBgCard
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
                )
                // The clearing row is marked as selected exactly when there is no answer, so it
                // works as the "none" choice.
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))

                // Row that clears the current selection
                SelectionRow(
                    label = "—",
                    isSelected = currentValue == null,
                    labelColor = ThresholdColors.vcSlate,
                    onClick = {
                        onValueChanged(null)
                        showSheet = false
                    }
                )

                // Matching is by string equality. If currentValue equals none of the options, no
                // row is marked, although the button still shows that value. Duplicate option
                // strings would all be marked together.
                options.forEach { option ->
                    SelectionRow(
                        label = option,
                        isSelected = option == currentValue,
                        onClick = {
                            onValueChanged(option)
                            showSheet = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * A tappable row for the sheet. When selected, the row switches to light purple, semi-bold weight
 * and a trailing check icon. labelColor applies only while the row is unselected.
 */
@Composable
private fun SelectionRow(
    label: String,
    isSelected: Boolean,
    labelColor: Color = Color.White,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = if (isSelected) ThresholdColors.vcPurpleLight else labelColor,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        // The icon is left out rather than hidden, so unselected rows reserve no trailing space.
        // Its contentDescription is null because the label text already names the option.
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                tint = ThresholdColors.vcPurpleLight,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
