/*
 * A multi-page wizard that collects people (first name, last name, phone) for each
 * RelationshipCategory, with one pager page per category. WizardScreen owns the pager state and a
 * map from category to entry list. WizardCategoryPage holds no entry state: it renders one
 * category's list and reports every edit as a whole new list through onEntriesChange, which the
 * screen writes back into the map. Contacts picked outside the wizard come back through
 * importedEntries and are merged into the map. The finish button passes the map to the suspend
 * onFinish and then calls onDismiss.
 */
package com.drarirel.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.ui.theme.ThresholdColors
import kotlinx.coroutines.launch

/**
 * Page i shows categories[i]. The entry map starts empty, so a page shows no input rows until the
 * user adds a person or an import fills that category. onPickContacts is called with the category
 * of the page that was showing when the button was pressed.
 */
@Composable
fun WizardScreen(
    onDismiss: () -> Unit,
    onFinish: suspend (Map<RelationshipCategory, List<WizardEntry>>) -> Unit,
    onPickContacts: (RelationshipCategory) -> Unit,
    importedEntries: Map<RelationshipCategory, List<WizardEntry>> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    // Pages follow the enum's declaration order, and the counter, progress bar and last-page check
    // all use this list's size.
    val categories = RelationshipCategory.entries.toList()
    val pagerState = rememberPagerState { categories.size }
    val scope = rememberCoroutineScope()
    // A snapshot state map makes each write from a page or an import recompose the pager. Because
    // it is held by remember and not rememberSaveable, entries are lost if the composition is
    // recreated.
    val entries = remember { mutableStateMapOf<RelationshipCategory, List<WizardEntry>>() }
    // Disables the finish button while onFinish runs, so a second tap cannot start a second
    // submission.
    var isFinishing by remember { mutableStateOf(false) }

    // Merge imported contacts into the wizard when they arrive
    LaunchedEffect(importedEntries) {
        // The effect reruns only when importedEntries changes by equals, so passing an equal map
        // again merges nothing. Categories with an empty imported list are skipped and keep their
        // current entries.
        importedEntries.forEach { (category, newEntries) ->
            if (newEntries.isNotEmpty()) {
                // The default single blank entry is always removed by the filter below, so for a
                // category with no stored entries the result is just the imported list.
                val existing = entries.getOrDefault(category, listOf(WizardEntry()))
                // Drop entirely blank entries, then append imported entries
                val realExisting = existing.filter { it.firstName.isNotBlank() || it.lastName.isNotBlank() || it.phone.isNotBlank() }
                entries[category] = realExisting + newEntries
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    TextButton(onClick = onDismiss) {
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThresholdColors.vcBg,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = ThresholdColors.vcBg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Progress bar
            LinearProgressIndicator(
                progress = { (pagerState.currentPage + 1).toFloat() / categories.size },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = ThresholdColors.vcPurple,
                trackColor = ThresholdColors.vcBgCard,
            )
            // The counter is 1-based to match the progress fraction (currentPage + 1) / size. With
            // 5 categories, page 0 shows "1 of 5" at 0.2, and the last page shows "5 of 5" with a
            // full bar.
            Text(
                text = "${pagerState.currentPage + 1} of ${categories.size}",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = ThresholdColors.vcSlate,
                fontSize = 12.sp,
            )

            // Pager content
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
            ) { page ->
                WizardCategoryPage(
                    category = categories[page],
                    entries = entries[categories[page]] ?: emptyList(),
                    onEntriesChange = { entries[categories[page]] = it },
                    onPickContacts = { onPickContacts(categories[page]) },
                )
            }

            // Bottom nav buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is offered only after the first page. It scrolls relative to currentPage at
                // the time of the tap.
                if (pagerState.currentPage > 0) {
                    TextButton(
                        onClick = {
                            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                        },
                    ) {
                        Text("")
                    }
                } else {
                    // Under SpaceBetween, this placeholder keeps the next or finish button on the
                    // right when there is no back button.
                    Spacer(Modifier.width(1.dp))
                }

                // Every page except the last (index size - 1) gets a next button; the last page
                // gets the finish button instead.
                if (pagerState.currentPage < categories.size - 1) {
                    Button(
                        onClick = {
                            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThresholdColors.vcPurple,
                        ),
                    ) {
                        Text("")
                    }
                } else {
                    Button(
                        onClick = {
                            isFinishing = true
                            scope.launch {
                                // The live state map itself is passed, including any rows the user
                                // left blank; nothing is filtered here. onDismiss runs only after
                                // onFinish returns.
                                onFinish(entries)
                                onDismiss()
                                isFinishing = false
                            }
                        },
                        enabled = !isFinishing,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThresholdColors.vcTeal,
                        ),
                    ) {
                        Text("")
                    }
                }
            }
        }
    }
}

/**
 * Every edit creates a fresh list and hands it to onEntriesChange. If the caller does not store
 * that list and pass it back as entries, the text fields will not change.
 */
@Composable
fun WizardCategoryPage(
    category: RelationshipCategory,
    entries: List<WizardEntry>,
    onEntriesChange: (List<WizardEntry>) -> Unit,
    onPickContacts: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One color set is shared by all three fields of every row.
    val inputColors = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = ThresholdColors.vcBgCard,
        unfocusedContainerColor = ThresholdColors.vcBgCard,
        cursorColor = ThresholdColors.vcPurple,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedPlaceholderColor = ThresholdColors.vcSlate,
        unfocusedPlaceholderColor = ThresholdColors.vcSlate,
    )
    // imePadding combined with vertical scrolling lets rows near the bottom be scrolled above the
    // soft keyboard.
    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Category header
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = category.question,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Example tags
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The example chips sit in a single non-wrapping Row, so a long list of examples
                // runs past the screen edge rather than onto a new line.
                category.examples.forEach { example ->
                    Text(
                        text = example,
                        modifier = Modifier
                            .background(
                                ThresholdColors.vcPurple.copy(alpha = 0.15f),
                                RoundedCornerShape(8.dp),
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = ThresholdColors.vcPurpleLight,
                        fontSize = 10.sp,
                    )
                }
            }
        }

        // Name/phone entries
        entries.forEachIndexed { index, entry ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This edit pattern is repeated for each field: copy the list and replace only
                // this index with a copy of the entry. Example: for entries [A, B], typing "Jo" in
                // row 1 sends [A, B.copy(firstName = "Jo")].
                TextField(
                    value = entry.firstName,
                    onValueChange = {
                        val updated = entries.toMutableList()
                        updated[index] = entry.copy(firstName = it)
                        onEntriesChange(updated)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = inputColors,
                )
                // Edits lastName the same way as the first-name field, leaving the other fields of
                // the row unchanged.
                TextField(
                    value = entry.lastName,
                    onValueChange = {
                        val updated = entries.toMutableList()
                        updated[index] = entry.copy(lastName = it)
                        onEntriesChange(updated)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = inputColors,
                )
                // The phone field has a fixed width and uses the phone keyboard type. The text is
                // stored exactly as typed, with no format check.
                TextField(
                    value = entry.phone,
                    onValueChange = {
                        val updated = entries.toMutableList()
                        updated[index] = entry.copy(phone = it)
                        onEntriesChange(updated)
                    },
                    modifier = Modifier.width(100.dp),
                    placeholder = { Text("") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = inputColors,
                )
            }
        }

        // Add another person
        TextButton(
            onClick = {
                onEntriesChange(entries + WizardEntry())
            },
        ) {
            // The button appends one blank WizardEntry. Such a row stays in the list and reaches
            // onFinish unless a later import for this category filters blank rows out.
            Text("")
        }

        // Pick from contacts
        Button(
            onClick = onPickContacts,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThresholdColors.vcBgCard,
                contentColor = ThresholdColors.vcPurpleLight,
            ),
        ) {
            // The button only calls onPickContacts. Any picked people reach this page later,
            // through the screen's importedEntries merge.
            Text("")
        }
    }
}
