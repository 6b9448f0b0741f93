/*
 * Shows a swipeable deck of the contacts in actionItems that are not yet marked contacted, newest
 * first, with a page counter and progress bar above it. When that deck is empty, it shows one of
 * two messages instead. The screen holds only pager position and a coroutine scope; all data
 * arrives as parameters and every card action goes back up through the callbacks. Each card's
 * call, text and save actions are tagged with that card's contactId. The skip action only scrolls
 * the pager and never changes the list.
 */
package com.drarirel.app.ui.rolodex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope

import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.contacts.ActionPlanItem
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.theme.ThresholdColors

import kotlinx.coroutines.launch

/**
 * Rolodex screen - swipe through cards of contacts that haven't been reached yet.
 *
 * It receives everything it needs as parameters (the list of items to show, plus
 * callback functions for actions). It doesn't read from ViewModel/Stores directly; its
 * parent decides what data to pass down.
 */
@Composable
fun RolodexScreen(
    actionItems: List<ActionPlanItem>,
    hasContacts: Boolean,
    surveyQuestions: List<SurveyQuestionConfig> = emptyList(),
    onCallContact: (contactId: String, phoneNumber: String) -> Unit,
    onTextContact: (contactId: String, phoneNumber: String) -> Unit,
    onSaveOutreach: (
        contactId: String,
        method: OutreachMethod,
        outcome: ContactOutcome,
        notes: String,
        volunteerInterest: VolunteerInterest?,
        surveyAnswers: Map<String, String>,
        followUpDate: String?
    ) -> Unit,
    modifier: Modifier = Modifier
) {
    // Not yet contacted, newest entries first
    val uncontactedItems = remember(actionItems) {
        // Drops contacted items, then sorts by createdAt descending. A null createdAt counts as 0,
        // so those entries sort after any item with a positive createdAt. Because remember is
        // keyed on actionItems, the list is rebuilt only when the parent passes a different list,
        // for example after a save marks someone contacted.
        actionItems.filter { !it.contacted }.sortedByDescending { it.matchResult.personEntry.createdAt ?: 0 }
    }

    // The Box fills the screen with the app background so both the empty state and the pager sit
    // on the same backdrop.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ThresholdColors.vcBg),
        contentAlignment = Alignment.TopStart
    ) {
        // An empty list means one of two things: there were never any contacts, or every contact
        // has been reached. The hasContacts flag from the parent is the only way to tell these
        // apart.
        if (uncontactedItems.isEmpty()) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No contacts at all gets a neutral inbox message rather than a success message.
                if (!hasContacts) {
                    Icon(
                        Icons.Default.Inbox,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = ThresholdColors.vcSlate
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "No contacts to show",
                        color = ThresholdColors.vcSlate,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    // There are contacts but none left uncontacted, so the screen shows a
                    // completion state.
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = ThresholdColors.vcTeal
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "All caught up!",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "You've contacted everyone",
                        color = ThresholdColors.vcSlate,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // The page count is given as a lambda, so the pager reads the current size of
            // uncontactedItems. The count follows the list when saved items drop out of it.
            val pagerState = rememberPagerState { uncontactedItems.size }
            val coroutineScope = rememberCoroutineScope()

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Progress indicator
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The counter is one-based. On page 0 of 3 it reads "1 of 3".
                    Text(
                        text = "${pagerState.currentPage + 1} of ${uncontactedItems.size}",
                        color = ThresholdColors.vcSlate,
                        fontSize = 12.sp
                    )

                    // This weighted spacer takes the leftover width and pushes the progress bar to
                    // the right edge.
                    Spacer(Modifier.weight(1f))

                    // Progress is the zero-based page divided by the count. With 3 cards it shows
                    // 0, 0.33 and 0.67, so it reaches 1 only when there are no cards left, and the
                    // pager is not shown then.
                    LinearProgressIndicator(
                        progress = { pagerState.currentPage.toFloat() / uncontactedItems.size },
                        modifier = Modifier.width(100.dp),
                        color = ThresholdColors.vcPurple,
                        trackColor = ThresholdColors.vcBgCard
                    )
                }

                // Swipeable cards
                HorizontalPager(
                    state = pagerState,
                    // Each person gets a card of their own, so a saved card's state doesn't carry
                    // over to the person who takes its place.
                    key = { uncontactedItems[it].contactId },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp),
                    pageSpacing = 0.dp
                ) { page ->
                    val item = uncontactedItems[page]
                    // Lambda with captured context: this closure captures `item` from the pager
                    // iteration. Kotlin lambdas are objects that close over their enclosing scope's
                    // variables, similar to Python closures or JavaScript arrow functions.
                    RolodexCard(
                        item = item,
                        surveyQuestions = surveyQuestions,
                        onCall = { phoneNumber -> onCallContact(item.contactId, phoneNumber) },
                        onText = { phoneNumber -> onTextContact(item.contactId, phoneNumber) },
                        onSave = { method, outcome, notes, volunteerInterest, surveyAnswers, followUpDate ->
                            onSaveOutreach(
                                item.contactId,
                                method,
                                outcome,
                                notes,
                                volunteerInterest,
                                surveyAnswers,
                                followUpDate
                            )
                        },
                        onSkip = {
                            coroutineScope.launch {
                                // Skip wraps around. With 3 items, skipping from page 0 goes to 1,
                                // from 1 goes to 2, and from 2 goes back to 0. The skipped contact
                                // stays in the list and will come up again.
                                val nextPage = if (pagerState.currentPage < uncontactedItems.size - 1) {
                                    pagerState.currentPage + 1
                                } else {
                                    // On the last card (or the only card), skipping returns to the
                                    // first page. With a single item this scrolls to the page
                                    // already shown.
                                    0
                                }
                                // animateScrollToPage suspends until the animation ends. That is
                                // why it runs in a coroutine launched from the scope remembered
                                // above rather than directly in the click callback.
                                pagerState.animateScrollToPage(nextPage)
                            }
                        }
                    )
                }
            }
        }
    }
}
