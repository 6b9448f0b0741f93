/*
 * Draws the outcome picker's choice list as a column of tappable rows, one per contact outcome. It
 * holds the person being marked, a callback that records an outcome, and the same visibility flag
 * that HideOutcomePicker and PickerDismissButton clear. A tap on any row passes the person and
 * that row's outcome to the callback, then sets the flag to false so the picker closes.
 */
package com.drarirel.app.ui.contacts

import com.drarirel.app.models.PersonEntry

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarirel.app.ui.theme.ThresholdColors

/**
 * Because invoke is a composable operator, an instance is built with its captured values first and
 * then called from inside a composition.
 */
internal class OutcomeOptions(
    private val onMarkOutcome: (PersonEntry, ContactOutcome) -> Unit,
    private val person: PersonEntry,
    private val showOutcomePickerState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // The list fixes the order shown on screen: supporter, undecided, opposed, each paired
            // with its icon and theme tint.
            val options = listOf(Triple(ContactOutcome.SUPPORTER, Icons.Default.ThumbUp, ThresholdColors.vcTeal), Triple(ContactOutcome.UNDECIDED, Icons.Default.QuestionMark, ThresholdColors.vcGold), Triple(ContactOutcome.OPPOSED, Icons.Default.ThumbDown, ThresholdColors.vcCoral))
            for ((outcome, icon, color) in options) {
                // Picking an outcome records it for the person and closes the picker.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable {
                        onMarkOutcome(person, outcome)
                        showOutcomePickerState.value = false
                    }.padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative, so it has no content description, and the outcome's
                    // display name beside it gives the row its readable label.
                    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
                    Spacer(Modifier.width(12.dp))
                    Text(text = outcome.displayName, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
