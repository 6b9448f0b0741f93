/*
 * Renders a collapsible outreach guide built from a ConversationScript for one person. The
 * top-level composable owns all state: the outer expansion flag, the selected outreach-method
 * index and the two sub-section toggles, each kept with rememberSaveable. Every private helper is
 * stateless and receives only values and callbacks. Tapping the header reveals the script's title,
 * introduction and key points, then a segmented row over every OutreachMethod entry; the chosen
 * entry picks which template MethodContent shows after insertName fills in the person's name. Tip
 * cards and two nested collapsible sections for the sample dialogue and tips follow.
 */
package com.drarirel.app.ui.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.ConversationScript
import com.drarirel.app.util.ScriptLine

/**
 * A collapsible conversation guide that shows text/call templates and tips.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationGuideView(
    script: ConversationScript,
    personName: String,
    relationshipTip: String?,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps this flag across configuration changes and process recreation, so the
    // guide starts collapsed only on first composition.
    var isExpanded by rememberSaveable { mutableStateOf(false) }
    // Holds an Int position rather than the enum so it saves as a plain value; it defaults to 0,
    // the first declared OutreachMethod, and a saved index would point at a different method if
    // the entries were reordered.
    var selectedMethodIndex by rememberSaveable { mutableIntStateOf(0) }
    // Both sub-sections keep their own flags independent of the outer one, so collapsing and
    // reopening the guide restores whichever of them were open.
    var showSampleConversation by rememberSaveable { mutableStateOf(false) }
    var showTips by rememberSaveable { mutableStateOf(false) }

    // The segmented buttons and selectedMethod both index this one list in declaration order, so a
    // button's position always matches the method it selects.
    val methods = OutreachMethod.entries
    // Indexing would throw on an out-of-range value, but the index is only ever set from
    // forEachIndexed over this same list, so it stays within bounds.
    val selectedMethod = methods[selectedMethodIndex]

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header row (toggle)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { isExpanded = !isExpanded }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) makes the title take all leftover width, which pushes the arrow icon to
            // the row's right edge.
            Text(
                text = "Conversation Guide",
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
            )
            val vector: ImageVector =
                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown
            // The accessibility description tracks the state, announcing the action a tap will
            // perform.
            val description: String = if (isExpanded) "Collapse" else "Expand"
            Icon(
                imageVector = vector,
                contentDescription = description,
                modifier = Modifier.size(20.dp),
                tint = ThresholdColors.vcPurpleLight
            )
        }

        // Expandable content
        AnimatedVisibility(visible = isExpanded) {
            // spacedBy(16.dp) puts a uniform gap between every child below, including the optional
            // relationship tip card when it is present.
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = script.title,
                    color = ThresholdColors.vcPurpleLight,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                )

                Text(
                    text = script.introduction,
                    color = ThresholdColors.vcSlate,
                    style = MaterialTheme.typography.labelSmall
                )

                KeyPointsSection(keyPoints = script.keyPoints)

                // A single-choice row shows exactly one selected button, the one whose index
                // equals selectedMethodIndex.
                SingleChoiceSegmentedButtonRow(
                    Modifier.fillMaxWidth()
                ) {
                    // itemShape uses index and count to round only the outer ends; with three
                    // entries, index 0 gets the rounded left end, index 2 the rounded right end,
                    // and index 1 square sides.
                    methods.forEachIndexed { index, method ->
                        SegmentedButton(
                            selected = selectedMethodIndex == index,
                            onClick = { selectedMethodIndex = index },
                            shape = SegmentedButtonDefaults.itemShape(index = index, count = methods.size)
                        ) {
                            // The label is the raw enum constant name, so an entry such as
                            // ONE_ON_ONE appears with its underscores and capitals exactly as
                            // declared.
                            Text(text = method.name)
                        }
                    }
                }

                // Recomposes with a different template whenever a segmented button changes
                // selectedMethodIndex.
                MethodContent(
                    method = selectedMethod,
                    script = script,
                    personName = personName
                )

                // A null tip omits the card entirely; an empty string still draws the card with a
                // title and blank body.
                relationshipTip?.let { tip ->
                    TipCard(
                        title = "Relationship Tip",
                        content = tip,
                        titleColor = ThresholdColors.vcGold,
                        backgroundColor = ThresholdColors.vcGold.copy(alpha = 0.1f)
                    )
                }

                // Unlike the relationship tip, this card is always shown, even when closingAsk is
                // empty.
                TipCard(
                    title = "The Ask",
                    content = script.closingAsk,
                    titleColor = ThresholdColors.vcTeal,
                    backgroundColor = ThresholdColors.vcTeal.copy(alpha = 0.1f)
                )

                // The open state lives in this composable, so ExpandableSection only reports taps
                // through onToggle and redraws from the flag passed back in.
                ExpandableSection(
                    title = "Sample Conversation",
                    isExpanded = showSampleConversation,
                    onToggle = { showSampleConversation = !showSampleConversation },
                    content = { SampleConversation(lines = script.sampleConversation) }
                )

                ExpandableSection(
                    title = "Tips",
                    isExpanded = showTips,
                    onToggle = { showTips = !showTips },
                    content = { TipsList(tips = script.tips) }
                )
            }
        }
    }
}

/**
 * Lists each key point under a fixed header; an empty list leaves only the header visible.
 */
@Composable
private fun KeyPointsSection(keyPoints: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = "Remember",
            color = Color.White,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )

        for (point in keyPoints) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The arrow marker sits in its own Text so a point that wraps stays indented
                // beside it instead of flowing under it.
                Text(
                    text = "->",
                    color = ThresholdColors.vcCoral,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = point,
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun MethodContent(
    method: OutreachMethod,
    script: ConversationScript,
    personName: String
) {
    // The when has no else branch, so it must cover every OutreachMethod; adding an entry stops
    // this from compiling until a case is written, and each case yields a (heading, filled
    // template) pair that is destructured here.
    val (title, content) = when (method) {
        OutreachMethod.TEXT -> "Copy this text" to insertName(script.textTemplate, personName)
        OutreachMethod.CALL -> "Start with" to insertName(script.callOpener, personName)
        OutreachMethod.ONE_ON_ONE -> "How to set it up" to insertName(script.oneOnOneSetup, personName)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(ThresholdColors.vcBg)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ThresholdColors.vcSlate,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
        // SelectionContainer lets the user select and copy the template text, which the TEXT
        // case's "Copy this text" heading relies on.
        SelectionContainer {
            Text(
                text = content,
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Shared card used for both the relationship tip and the closing ask; callers supply the accent
 * and a low-alpha tint of it as the background.
 */
@Composable
private fun TipCard(
    title: String,
    content: String,
    titleColor: Color,
    backgroundColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = titleColor,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )
        Text(
            text = content,
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Stateless collapsible block: the caller owns isExpanded and flips it in onToggle, and the arrow
 * and its description mirror the flag passed in.
 */
@Composable
private fun ExpandableSection(
    title: String,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
            val vector: ImageVector =
                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown
            val description: String = if (isExpanded) "Collapse" else "Expand"
            Icon(
                imageVector = vector,
                contentDescription = description,
                modifier = Modifier.size(16.dp),
                tint = ThresholdColors.vcPurpleLight
            )
        }

        // AnimatedVisibility leaves the slot out of the composition once the collapse animation
        // ends, so content is only composed while the section is shown or animating.
        AnimatedVisibility(visible = isExpanded) {
            Column(modifier = Modifier.padding(top = 4.dp)) {
                content()
            }
        }
    }
}

@Composable
private fun SampleConversation(lines: List<ScriptLine>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        for (line in lines) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The speaker match is exact and case-sensitive, so only "you" gets the "You:"
                // label and accent color; any other value, including "You", is shown as "Them:".
                Text(
                    text = if (line.speaker == "you") "You:" else "Them:",
                    modifier = Modifier.width(36.dp),
                    color = if (line.speaker == "you") ThresholdColors.vcPurpleLight else ThresholdColors.vcSlate,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = line.text,
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Renders each tip as a bulleted row; an empty list shows nothing under the section header.
 */
@Composable
private fun TipsList(tips: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        for (tip in tips) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Text(
                    text = "*",
                    color = ThresholdColors.vcPurpleLight,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = tip,
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Replaces every literal, case-sensitive "[Name]"; for example "Hi [Name], is [Name] free?" with
 * personName "X" becomes "Hi X, is X free?", and text without the placeholder comes back
 * unchanged.
 */
private fun insertName(text: String, personName: String): String {
    return text.replace("[Name]", personName)
}
