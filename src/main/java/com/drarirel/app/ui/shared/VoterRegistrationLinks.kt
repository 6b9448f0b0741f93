/*
 * Renders a collapsible card of voter registration links for an optional state abbreviation. The
 * composable takes a display name from stateNames and a register URL from buildRegistrationUrl,
 * then draws a header row that flips a saved expanded flag. While expanded, it shows a short
 * message and two buttons that open pages through CustomTabHelper.openUrl: the resolved
 * registration page or a fixed status-check page. The expanded flag is the only state kept; the
 * name and URL are recomputed from stateAbbr on each composition.
 */
package com.drarirel.app.ui.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.CustomTabHelper

/**
 * Fixed target of the status-check button, the same for every stateAbbr.
 */
private const val CHECK_REGISTRATION_URL = "https://www.vote.org/am-i-registered-to-vote/"

/**
 * Display names keyed by upper-case abbreviation; lookups are exact, so "nc" finds nothing and is
 * handled like any unknown code.
 */
private val stateNames: Map<String, String> = mapOf(
    "NC" to "North Carolina",
    "CA" to "California",
    "TX" to "Texas",
    "FL" to "Florida",
    "NY" to "New York",
    "PA" to "Pennsylvania",
    "OH" to "Ohio",
    "GA" to "Georgia",
    "MI" to "Michigan",
    "AZ" to "Arizona",
)

/**
 * Per-state registration pages, checked before any slug is built; its keys match stateNames one
 * for one.
 */
private val stateRegistrationUrls: Map<String, String> = mapOf(
    "NC" to "https://www.ncsbe.gov/registering/how-register",
    "CA" to "https://registertovote.ca.gov/",
    "TX" to "https://www.votetexas.gov/register-to-vote/",
    "FL" to "https://registertovoteflorida.gov/",
    "NY" to "https://dmv.ny.gov/more-info/electronic-voter-registration-application",
    "PA" to "https://www.vote.pa.gov/Register-to-Vote/",
    "OH" to "https://www.ohiosos.gov/elections/voters/register/",
    "GA" to "https://mvp.sos.ga.gov/s/",
    "MI" to "https://mvic.sos.state.mi.us/RegisterVoter",
    "AZ" to "https://azsos.gov/elections/voting-election/register-vote",
)

/**
 * Resolves the register button's target in three tiers: a direct entry from stateRegistrationUrls,
 * else a vote.org page built from the state's name, else the generic vote.org registration page
 * for null or unknown codes such as "WA".
 */
private fun buildRegistrationUrl(stateAbbr: String?): String {
    if (stateAbbr == null) return "https://www.vote.org/register-to-vote/"
    stateRegistrationUrls[stateAbbr]?.let { return it }
    val stateName = stateNames[stateAbbr] ?: return "https://www.vote.org/register-to-vote/"
    // Lowercases the name and hyphenates its spaces, so "New York" would become "new-york", used
    // as the final path segment.
    val slug = stateName.lowercase().replace(" ", "-")
    return "https://www.vote.org/register-to-vote/$slug/"
}

/**
 * The header is always drawn, and the links appear only after the user expands the card.
 */
@Composable
fun VoterRegistrationLinksSection(
    stateAbbr: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the expanded choice across recreation such as rotation; it starts
    // collapsed.
    var isExpanded by rememberSaveable { mutableStateOf(false) }
    // Null shows "your state", and a code missing from stateNames is shown as typed, so "WA" reads
    // "WA".
    val stateName = if (stateAbbr == null) "your state" else stateNames[stateAbbr] ?: stateAbbr
    val registrationUrl = buildRegistrationUrl(stateAbbr)

    // Clip comes before background so the fill takes the rounded corners, and padding comes last
    // so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        // The whole header row is the toggle target, not just the arrow icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { isExpanded = !isExpanded },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Decorative icon with no content description, because the label text beside it
            // already names the section.
            Icon(
                Icons.Filled.VerifiedUser,
                contentDescription = null,
                tint = ThresholdColors.vcPurpleLight,
                modifier = Modifier.size(16.dp),
            )
            // The weight lets the label take the leftover width, which pushes the arrow icon to
            // the far end of the row.
            Text(
                text = "Voter Registration",
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                color = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.weight(1f),
            )
            // The arrow and its description follow isExpanded, so screen readers announce the
            // action a tap will perform.
            Icon(
                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (isExpanded) "Collapse" else "Expand",
                tint = ThresholdColors.vcPurpleLight,
                modifier = Modifier.size(20.dp),
            )
        }

        // Collapsing removes this content from composition once the exit animation ends, so the
        // remembered click lambdas below are rebuilt on the next expand.
        AnimatedVisibility(visible = isExpanded) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(top = 12.dp),
            ) {
                Text(
                    "Help your contacts in $stateName get registered and verify their status.",
                    style = MaterialTheme.typography.labelSmall,
                    color = ThresholdColors.vcSlate,
                )
                // Both buttons get weight 1f and split the width equally; top alignment keeps them
                // level when one label wraps.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Keyed on context and URL, so the button is handed the same lambda until the
                    // state or context changes.
                    val openRegistration = remember(context, registrationUrl) {
                        { CustomTabHelper.openUrl(context, registrationUrl) }
                    }
                    Button(
                        onClick = openRegistration,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThresholdColors.vcTeal,
                            contentColor = Color.White,
                        ),
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Register to Vote →")
                    }
                    // Keyed only on context, because this button's URL is a constant.
                    val openCheck = remember(context) {
                        { CustomTabHelper.openUrl(context, CHECK_REGISTRATION_URL) }
                    }
                    // The outlined style marks status checking as the secondary action beside the
                    // filled register button.
                    OutlinedButton(
                        onClick = openCheck,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = ThresholdColors.vcBg,
                            contentColor = ThresholdColors.vcSlate,
                        ),
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Am I Registered? →")
                    }
                }
            }
        }
    }
}
