/*
 * Draws one household as a card in a canvassing list, with name, age, apartment, address, a script
 * button, a status badge and an inline flow for recording a visit. Local state decides whether
 * that flow is open and which status, sub-status, responses and note it starts from. That state is
 * remembered per household id, so a reused row showing another household starts fresh. Two effects
 * keep it in step with the household: one opens and clears the flow when the status is unvisited,
 * and the other collapses it when the parent asks and then reports the request as consumed.
 * Choices made in the flow go out through onStatusChange unchanged, and the card never writes to
 * the household itself.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.ui.theme.jakartaSans
import java.util.Calendar

/**
 * collapseInlineFlow is a one-shot request: when it is true the row closes its flow and calls
 * onCollapseInlineFlowConsumed, and the parent is expected to reset the flag. onStatusChange
 * receives the status, an optional sub-status, the note and the survey responses.
 */
@Composable
fun HouseholdRow(
    household: Household,
    isHighlighted: Boolean = false,
    surveyQuestions: List<SurveyQuestionConfig> = emptyList(),
    collapseInlineFlow: Boolean = false,
    onStatusChange: (CanvassStatus, OtherSubStatus?, String?, Map<String, String?>?) -> Unit,
    onScriptTap: () -> Unit,
    onCollapseInlineFlowConsumed: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Finds the enum entry whose value equals the stored sub-status string, or null when no
    // entry's value matches.
    val currentSubStatus = OtherSubStatus.entries.firstOrNull { it.value == household.subStatus }

    // The flow starts open only for unvisited households. Keying remember on the id recomputes it
    // for a different household instead of carrying over the previous one's open state.
    var isFlowOpen by remember(household.id) {
        mutableStateOf(household.canvassStatus == CanvassStatus.UNVISITED)
    }
    // Unvisited households seed no status, so the flow starts with nothing selected. Otherwise the
    // recorded status is seeded for editing.
    var flowInitialStatus by remember(household.id) {
        mutableStateOf<CanvassStatus?>(
            if (household.canvassStatus == CanvassStatus.UNVISITED) null else household.canvassStatus
        )
    }
    var flowInitialSubStatus by remember(household.id) {
        mutableStateOf<OtherSubStatus?>(currentSubStatus)
    }
    // orEmpty turns a missing response map into an empty one, so the flow always gets a map.
    var flowInitialResponses by remember(household.id) {
        mutableStateOf<Map<String, String>>(household.surveyResponses.orEmpty())
    }
    var flowInitialNote by remember(household.id) {
        mutableStateOf<String?>(household.lastNote)
    }

    // Reruns when the id or status changes, including the first composition. A household that
    // becomes unvisited, for example one reset from SUPPORTER, reopens with all seeds cleared. Any
    // other status refreshes the seeds only while the flow is closed, so an open flow's starting
    // values are not swapped out while it is in use.
    LaunchedEffect(household.id, household.canvassStatus) {
        if (household.canvassStatus == CanvassStatus.UNVISITED) {
            isFlowOpen = true
            flowInitialStatus = null
            flowInitialSubStatus = null
            flowInitialResponses = emptyMap()
            flowInitialNote = null
        } else if (!isFlowOpen) {
            flowInitialStatus = household.canvassStatus
            flowInitialSubStatus = currentSubStatus
            flowInitialResponses = household.surveyResponses.orEmpty()
            flowInitialNote = household.lastNote
        }
    }

    // The collapse request is skipped for unvisited households, whose flow stays open, and the
    // consumed callback is not called then. Because status is a key, a flag left true collapses
    // the row later, once its status changes to a visited one.
    LaunchedEffect(collapseInlineFlow, household.id, household.canvassStatus) {
        if (!collapseInlineFlow || household.canvassStatus == CanvassStatus.UNVISITED) return@LaunchedEffect
        // Closing and reseeding from the saved household means that reopening through the badge
        // starts from what was last recorded.
        isFlowOpen = false
        flowInitialStatus = household.canvassStatus
        flowInitialSubStatus = currentSubStatus
        flowInitialResponses = household.surveyResponses.orEmpty()
        flowInitialNote = household.lastNote
        // Called only after the state above is updated, so the parent clears the flag once the
        // collapse has already taken effect.
        onCollapseInlineFlowConsumed()
    }

    val cardShape = RoundedCornerShape(16.dp)
    // The when covers every status. The unvisited colour is computed, but the accent bar and badge
    // that use it are not drawn for unvisited households.
    val statusAccent: Color = when (household.canvassStatus) {
        CanvassStatus.SUPPORTER -> ThresholdColors.canvassGreen
        CanvassStatus.NOT_SUPPORTER -> ThresholdColors.canvassRed
        CanvassStatus.UNDECIDED -> ThresholdColors.canvassOrange
        CanvassStatus.OTHER -> ThresholdColors.canvassNoContact
        CanvassStatus.UNVISITED -> ThresholdColors.canvassMutedInk
    }

    // A highlighted card swaps the paper background for the surface colour and the thin line
    // border for a thicker, semi-transparent blue one.
    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp)
            .shadow(
                elevation = 8.dp,
                shape = cardShape,
                ambientColor = Color(0x12000000),
                spotColor = Color(0x12000000)
            )
            .clip(cardShape)
            .background(
                if (isHighlighted) ThresholdColors.canvassSurface else ThresholdColors.canvassPaper
            )
            .then(
                if (isHighlighted) {
                    // 1.5dp of blue at 45% alpha, against 1dp in the plain line colour when not
                    // highlighted.
                    Modifier.border(1.5.dp, ThresholdColors.canvassBlue.copy(alpha = 0.45f), cardShape)
                } else {
                    Modifier.border(1.dp, ThresholdColors.canvassLine, cardShape)
                }
            )
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Status-colored accent bar
            if (household.canvassStatus != CanvassStatus.UNVISITED) {
                // A 3dp strip in the status colour at 80% alpha along the card's left edge, drawn
                // only once a status is recorded.
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(statusAccent.copy(alpha = 0.8f))
                )
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Name and address on the left (weighted); badges on the right
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.Top) {
                            // The weight makes the name give way first, wrapping to two lines and
                            // then ellipsizing, so the age and apartment pill keep their full
                            // width.
                            Text(
                                text = household.fullName,
                                modifier = Modifier.weight(1f),
                                color = ThresholdColors.canvassInk,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            // Age is the current calendar year minus the birth year, ignoring
                            // month and day. Someone whose birthday is still ahead this year shows
                            // one more than their age in whole years.
                            household.birthYear?.let { birthYear ->
                                val age = Calendar.getInstance().get(Calendar.YEAR) - birthYear
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = age.toString(),
                                    color = ThresholdColors.canvassMutedInk,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                            val apt = household.apt
                            // Null or whitespace-only apartments are hidden. The 999dp radius
                            // turns the tinted background into a full pill at any text length.
                            if (!apt.isNullOrBlank()) {
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = apt,
                                    color = ThresholdColors.canvassBlue,
                                    style = MaterialTheme.typography.labelSmall,
                                    softWrap = false,
                                    maxLines = 1,
                                    modifier = Modifier
                                        .background(
                                            ThresholdColors.canvassBlue.copy(alpha = 0.1f),
                                            RoundedCornerShape(999.dp)
                                        )
                                        .padding(horizontal = 7.dp, vertical = 3.dp)
                                )
                            }
                        }
                        // The address is kept to a single ellipsized line, so every card keeps the
                        // same height here.
                        Text(
                            text = household.displayAddress,
                            color = ThresholdColors.canvassMutedInk,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    Spacer(Modifier.width(8.dp))

                    // Badges column
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        // Clipping comes before clickable, which keeps the touch ripple inside the
                        // pill. The padding comes after clickable, so the whole pill, padding
                        // included, is the tap target.
                        Row(
                            modifier = Modifier
                                .widthIn(min = 72.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(ThresholdColors.canvassPaper)
                                .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(999.dp))
                                .clickable { onScriptTap() }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.MenuBook,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = ThresholdColors.canvassBlue
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "Script",
                                color = ThresholdColors.canvassBlue,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = jakartaSans,
                                maxLines = 1
                            )
                        }

                        // The status badge appears only once the household has a recorded status;
                        // tapping it opens the flow again to change that status.
                        if (household.canvassStatus != CanvassStatus.UNVISITED) {
                            // Tapping only opens the flow. It starts from the seeds last synced
                            // while the flow was closed.
                            StatusBadge(household.statusDisplayLabel, statusAccent, Modifier.clickable { isFlowOpen = true })
                        }
                    }
                }

                // The flow is placed below the header and pushed to the right edge of the card.
                if (isFlowOpen) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The flow gets the seeded values, not the live household fields. The
                        // lambda forwards its four arguments to onStatusChange in the same order.
                        // Cancel only closes the flow and leaves the seeds as they were.
                        StatusFlowButtons(
                            id = household.id,
                            firstName = household.firstName,
                            surveyQuestions = surveyQuestions,
                            status = flowInitialStatus,
                            subStatus = flowInitialSubStatus,
                            responses = flowInitialResponses,
                            note = flowInitialNote,
                            onStatusChange = { status, sub, note, responses -> onStatusChange(status, sub, note, responses) },
                            onCancel = { isFlowOpen = false }
                        )
                    }
                }

                // Last note shown while the flow is collapsed
                if (!isFlowOpen && household.canvassStatus != CanvassStatus.UNVISITED) {
                    // The note shows only while the flow is closed and the household has been
                    // visited. Unlike the apartment check, whitespace-only notes still pass the
                    // isNullOrEmpty test and are shown.
                    val note = household.lastNote
                    if (!note.isNullOrEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = note,
                            color = ThresholdColors.canvassMutedInk,
                            fontSize = 13.sp,
                            fontStyle = FontStyle.Italic,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a label in the given colour over a 10% tint of it with a 25% border. The 64dp minimum
 * width gives short labels a common size.
 */
@Composable
fun StatusBadge(
    label: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    // The caller's modifier is applied first, so a clickable passed in from HouseholdRow covers
    // the padded area as well.
    Text(
        text = label,
        modifier = modifier
            .widthIn(min = 64.dp)
            .clip(shape)
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.25f), shape)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
