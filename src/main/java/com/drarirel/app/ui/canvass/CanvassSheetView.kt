/*
 * Builds the canvass bottom sheet: a sort-mode selector and refresh button sit above one scrolling
 * list that holds the view model's sorted households, then any nearby contacts, then empty or
 * loading states and a final add-contact row. Two effects share the list state to steer scrolling.
 * One is keyed on loading; it notes the first visible household when a load starts and scrolls
 * back to it when the load ends. The other is keyed on the view model's scroll target; it animates
 * to that household and clears the target after a pause. Status changes from household rows go
 * back to the view model, while script taps and add-contact taps go to the caller's callbacks.
 */
package com.drarirel.app.ui.canvass

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.Household
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.CanvassViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Same color as the sort selector's background, so the selector stands out from the panel only by
 * its border.
 */
private val panelBg = ThresholdColors.canvassSurface


/**
 * Caller supplies the view model plus callbacks for script taps and adding a contact;
 * surveyQuestions is passed unchanged to every household row, and modifier is applied before the
 * sheet's own shadow, clip and background.
 */
@Composable
fun CanvassSheetView(
    viewModel: CanvassViewModel,
    onHouseholdTap: (Household) -> Unit,
    onAddContact: () -> Unit,
    surveyQuestions: List<SurveyQuestionConfig> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // Compared against the index in the same entries list that draws the segments, so the
    // highlighted segment follows viewModel.listSortMode.
    val selectedIndex = CanvassViewModel.ListSortMode.entries.indexOf(viewModel.listSortMode)
    // Shared by the LazyColumn, both LaunchedEffects and the sort click handler, so all of them
    // move the same scroll position.
    val listState = rememberLazyListState()
    // Runs the scroll-to-start from the sort click handler in a coroutine tied to this
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Remember the first visible household while loading so its position can be restored afterwards
    var scrollAnchorId by remember { mutableStateOf<String?>(null) }
    // Pixel offset into the anchor row, restored with it. For example, if item 12 is scrolled 40
    // px off the top and moves to index 15 after a reload, the list scrolls to (15, 40).
    var scrollAnchorOffset by remember { mutableStateOf(0) }

    // When loading starts, the first visible index is turned into a household id, because indices
    // shift when new data arrives. Households come first in the list, so that index maps straight
    // into getSortedHouseholds(). If a contact or footer row is at the top, getOrNull gives null
    // and nothing is restored. Restoring is skipped while a scroll target is pending, so the
    // targeted scroll wins; in that case the old anchor is simply replaced at the next load start.
    LaunchedEffect(viewModel.isLoading) {
        if (viewModel.isLoading) {
            val firstIdx = listState.firstVisibleItemIndex
            scrollAnchorId = viewModel.getSortedHouseholds().getOrNull(firstIdx)?.id
            scrollAnchorOffset = listState.firstVisibleItemScrollOffset
        } else if (scrollAnchorId != null && viewModel.scrollToId == null) {
            // After new data loads, scroll back to the anchor position
            val newIdx = viewModel.getSortedHouseholds().indexOfFirst { it.id == scrollAnchorId }
            // The anchor household may be gone from the new data; then the position is left as it
            // is.
            if (newIdx >= 0) {
                listState.scrollToItem(newIdx, scrollAnchorOffset)
            }
            // Cleared so that a later change of loading to false cannot scroll back to an old
            // anchor.
            scrollAnchorId = null
            scrollAnchorOffset = 0
        }
    }

    // A null target returns at once. If the target id is not in the list, nothing scrolls, but the
    // target is still cleared. Keeping the target set during the 500 ms delay also stops the
    // loading effect from restoring its anchor during that time. If the target changes during the
    // delay, this effect is cancelled and restarted, so the old clear never runs.
    LaunchedEffect(viewModel.scrollToId) {
        val targetId = viewModel.scrollToId ?: return@LaunchedEffect
        val idx = viewModel.getSortedHouseholds().indexOfFirst { it.id == targetId }
        if (idx >= 0) {
            listState.animateScrollToItem(idx)
        }
        delay(500)
        viewModel.clearScrollTarget()
    }

    // Shadow comes before clip so the shadow is drawn outside the rounded clip. Background comes
    // before the navigation-bar padding, so the panel color fills under the inset, while the
    // border is drawn after the padding and outlines only the area above it.
    Column(
        modifier = modifier
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            )
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(panelBg)
            .navigationBarsPadding()
            .border(
                width = 1.dp,
                color = ThresholdColors.canvassLine.copy(alpha = 0.9f),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            ),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each segment gets weight 1, so all segments are the same width whatever the label
            // length; long labels are cut to one ellipsized line.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThresholdColors.canvassSurface)
                        .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(16.dp))
                        .padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                CanvassViewModel.ListSortMode.entries.forEachIndexed { idx, mode ->
                    val selected = selectedIndex == idx
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (selected) ThresholdColors.canvassPaper else Color.Transparent,
                                )
                                .clickable {
                                    // Tapping the segment that is already selected does nothing.
                                    // Otherwise the sort cache is invalidated so that
                                    // getSortedHouseholds() builds the new order, and the list
                                    // jumps back to the top instead of keeping an index that now
                                    // points at a different household.
                                    if (viewModel.listSortMode != mode) {
                                        viewModel.listSortMode = mode
                                        viewModel.invalidateSortCache()
                                        coroutineScope.launch {
                                            scrollListToStart(listState)
                                        }
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = mode.label,
                            color = if (selected) ThresholdColors.canvassInk else ThresholdColors.canvassMutedInk,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Disabled during a load, so a second loadHouseholds() call cannot start while one is
            // running; the icon dims to match.
            IconButton(
                onClick = { viewModel.loadHouseholds() },
                enabled = !viewModel.isLoading,
                modifier =
                    Modifier
                        .size(40.dp)
                        .shadow(elevation = 5.dp, shape = RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        .background(ThresholdColors.canvassPaper)
                        .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(12.dp)),
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh nearby households",
                    modifier = Modifier.size(18.dp),
                    tint = if (viewModel.isLoading) ThresholdColors.canvassMutedInk.copy(alpha = 0.4f) else ThresholdColors.canvassBlue,
                )
            }
        }

        // Read once per composition; the same list feeds the household items and the empty-state
        // check below.
        val households = viewModel.getSortedHouseholds()

        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
        ) {
            // Rows are keyed by household id, so each row keeps its own state when the sort order
            // changes. Keys must be unique across the whole LazyColumn, including contact ids. A
            // row is highlighted when it is either the proximity household or the selected
            // household. Survey answers that are null are dropped before recordStatus is called:
            // {q1→"Yes", q2→null} becomes {q1→"Yes"}, and null responses stay null.
            itemsIndexed(
                items = households,
                key = { _, h -> h.id },
            ) { _, household ->
                HouseholdRow(
                    household = household,
                    isHighlighted = household.id == viewModel.proximityHighlightId || household.id == viewModel.selectedHouseholdId,
                    surveyQuestions = surveyQuestions,
                    collapseInlineFlow = viewModel.inlineFlowCollapseHouseholdId == household.id,
                    onStatusChange = { status, subStatus, note, responses ->
                        viewModel.recordStatus(household.id, status, subStatus, note, responses?.mapNotNull { (id, answer) -> answer?.let { id to it } }?.toMap())
                    },
                    onScriptTap = { onHouseholdTap(household) },
                    onCollapseInlineFlowConsumed = { viewModel.clearInlineFlowCollapseRequest(household.id) },
                )
            }

            // Nearby contacts listed after the households
            if (viewModel.nearbyContacts.isNotEmpty()) {
                // The header appears only when there is at least one nearby contact to list under
                // it.
                item {
                    NearbyContactsHeader()
                }
                itemsIndexed(viewModel.nearbyContacts, key = { _, c -> c.id }) { _, contact ->
                    NearbyContactRow(contact = contact)
                }
            }

            // Shown only when a finished load returned no households; nearby contacts, if any,
            // still appear above it.
            if (households.isEmpty() && !viewModel.isLoading) {
                item {
                    EmptyHouseholdsState(onAddContact = onAddContact)
                }
            }

            // Added after the existing rows, so the households already loaded stay visible while a
            // refresh runs.
            if (viewModel.isLoading) {
                item {
                    LoadingHouseholdsState()
                }
            }

            // Always the last item, so adding a contact is still possible whether the list is
            // empty, loading or full.
            item {
                AddContactRow(onAddContact = onAddContact)
            }
        }
    }
}

/**
 * The two weight-1 lines share the leftover width equally, which keeps the title centered between
 * them.
 */
@Composable
private fun SectionDivider(title: String) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(ThresholdColors.canvassLine),
        )
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = ThresholdColors.canvassMutedInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        )
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(ThresholdColors.canvassLine),
        )
    }
}

/**
 * The name is the first and last name joined by a space. The address line is shown only when the
 * address is non-null and non-empty.
 */
@Composable
private fun NearbyContactRow(contact: PersonEntry) {
    val context = LocalContext.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(ThresholdColors.canvassBlue.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.PersonAdd,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = ThresholdColors.canvassBlue.copy(alpha = 0.8f),
            )
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${contact.firstName} ${contact.lastName}",
                color = ThresholdColors.canvassInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            contact.address?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    text = it,
                    color = ThresholdColors.canvassMutedInk,
                    fontSize = 13.sp,
                )
            }
        }

        // Quick call/text from the card
        val phone = contact.phone?.takeIf { it.isNotEmpty() }
        // The call and text buttons appear only when there is a non-empty phone number. Only
        // spaces are stripped before the tel: or smsto: URI is built, so "555 123 4567" becomes
        // tel:5551234567, while other separators are kept. ACTION_DIAL opens the dialer with the
        // number filled in rather than placing the call.
        if (phone != null) {
            IconButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}"))
                    context.startActivity(intent)
                },
                modifier = Modifier.size(32.dp),
            ) {
                PhoneIcon()
            }
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${phone.replace(" ", "")}"))
                    context.startActivity(intent)
                },
                modifier = Modifier.size(32.dp),
            ) {
                SmsIcon()
            }
        }
    }
}

@Composable
private fun NearbyContactsHeader() = SectionDivider("NEARBY CONTACTS")

@Composable
private fun LoadingHouseholdsState() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = ThresholdColors.canvassBlue)
        Spacer(Modifier.width(10.dp))
        Text("Loading nearby households...", color = ThresholdColors.canvassMutedInk, fontSize = 13.sp)
    }
}

/**
 * clickable comes before padding, so the padded margin is part of the tap area too.
 */
@Composable
private fun AddContactRow(onAddContact: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onAddContact).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = ThresholdColors.canvassBlue)
        Spacer(Modifier.width(10.dp))
        Text("Add a contact", color = ThresholdColors.canvassBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Has a content description, so the icon-only call button has a spoken label; the person icons
 * above pass null because they sit next to visible text.
 */
@Composable
private fun PhoneIcon() = Icon(Icons.Default.Call, contentDescription = "Call", modifier = Modifier.size(18.dp), tint = ThresholdColors.canvassGreen)

@Composable
private fun SmsIcon() = Icon(Icons.Default.Sms, contentDescription = "Text", modifier = Modifier.size(18.dp), tint = ThresholdColors.canvassBlue)
