package com.drarirel.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors
import kotlin.math.roundToInt

/**
 * A contact's voter-file candidates, best first as matching ranked them: tapping one confirms it
 * (its index), "None of these" says none is the person.
 */
@Composable
fun MatchConfirmationScreen(
    matchResult: MatchResult,
    onConfirmMatch: (Int) -> Unit,
    onNoMatch: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Who is ${matchResult.personEntry.fullName}?", color = Color.White, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Close", color = ThresholdColors.vcSlate) }
        }
        Text("Tap the voter this contact is.", color = ThresholdColors.vcSlate, fontSize = 13.sp)
        matchResult.candidates.forEachIndexed { index, candidate ->
            val voter = candidate.voterRecord
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ThresholdColors.vcBgCard)
                    .clickable { onConfirmMatch(index) }
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(voter.fullName, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text(
                        "${(candidate.score * 100).roundToInt()}% · ${candidate.confidenceLevel.label}",
                        color = ThresholdColors.vcTeal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    listOf(voter.residentialAddress, voter.city, voter.zip).filter { it.isNotBlank() }.joinToString(", ") +
                        (voter.birthYear?.let { " · born $it" } ?: ""),
                    color = ThresholdColors.vcSlate, fontSize = 13.sp,
                )
                if (candidate.matchedOn.isNotEmpty()) {
                    Text("Matched on " + candidate.matchedOn.joinToString(", "), color = ThresholdColors.vcSlate, fontSize = 12.sp)
                }
                candidate.aiReasoning?.let { Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp) }
            }
        }
        OutlinedButton(onClick = onNoMatch, modifier = Modifier.fillMaxWidth()) { Text("None of these", color = Color.White) }
    }
}
