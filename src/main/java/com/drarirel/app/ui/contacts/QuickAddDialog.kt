/*
 * Renders a full-screen Compose form that collects a name, a rough age, a phone number and a
 * relationship category, and hands each entry to caller-supplied callbacks. All form values live
 * in remembered state inside QuickAddDialog. The text fields, category chips and phone-book result
 * write into that state, and the Save and Match buttons read it back when they launch a save on
 * the composable's coroutine scope. Storage, phone-book access and matching are all left to the
 * callbacks. The screen itself tracks only input, a saving flag, a count of saves made here and a
 * short-lived success flag. A picked contact does not come back as a return value from
 * onPickContact; it arrives later through the pickedContact parameter.
 */
package com.drarirel.app.ui.contacts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.PhoneBookService

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Quick Add Contact screen — full screen form for adding contacts without leaving the current screen.
 *
 * Features:
 *   • Category selector row at top (one entry per RelationshipCategory)
 *   • First Name + Last Name text fields
 *   • Rough age input (numeric)
 *   • Phone number input
 *   • "Pick from Phone Book" button → calls onPickContact; a picked contact fills the fields
 *   • "Save" button → persists contact, stays open
 *   • "Match" button → persists contact, calls onTriggerMatching, closes
 *   • Saved count indicator
 *   • Close button (X) in top bar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickAddDialog(
    onDismiss: () -> Unit,
    onSaveContact: suspend (firstName: String, lastName: String, phone: String, roughAge: Int, category: RelationshipCategory) -> Unit,
    onTriggerMatching: () -> Unit,
    onPickContact: () -> Unit,
    pickedContact: PhoneBookService.PhoneBookContact? = null,
    modifier: Modifier = Modifier,
) {
    // Each field holds the text exactly as typed. Trimming happens only in the canSave check and
    // when values are passed to onSaveContact, so stray spaces stay visible in the field.
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Kept as text rather than Int so that an empty or half-typed entry can be shown. It is
    // converted only at save time.
    var roughAge by remember { mutableStateOf("") }
    // Starts as HOUSEHOLD on first composition and is not reset after a save, so a run of quick
    // entries keeps the last chosen category.
    var selectedCategory by remember { mutableStateOf(RelationshipCategory.HOUSEHOLD) }
    // While a save coroutine is running, this flag disables both buttons that call onSaveContact.
    // A second tap therefore cannot start another save with the same field values.
    var isSaving by remember { mutableStateOf(false) }
    // Counts only saves made through the Save button. The Match path never increments it because
    // the screen is dismissed right after. The count gates the top-bar START MATCH button and the
    // badge at the bottom.
    var savedCount by remember { mutableIntStateOf(0) }
    // Turns the Save button teal with a SAVED label. A child coroutine clears it about 1.5 seconds
    // after each Save.
    var showSuccess by remember { mutableStateOf(false) }

    // Shared by the opening focus effect and the refocus after each Save. It works because the
    // first-name field attaches it with focusRequester during composition, and effects run only
    // after that composition is applied.
    val firstNameFocus = remember { FocusRequester() }
    // This scope is tied to the composable. If the screen leaves composition during a save, the
    // save coroutine and its pending success-flag reset are cancelled with it.
    val scope = rememberCoroutineScope()

    // Either name is enough. A first name of "Ana" with a blank last name passes, while "" and "
    // " in both fields fail. Phone and age never affect this.
    val canSave = firstName.trim().isNotEmpty() || lastName.trim().isNotEmpty()

    // White input text to stand out against the card-coloured field containers set below.
    val inputTextStyle = TextStyle(color = Color.White)
    // One colour set is shared by all four text fields. Both indicator colours are transparent, so
    // no underline shows in either focus state.
    val inputColors = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = ThresholdColors.vcBgCard,
        unfocusedContainerColor = ThresholdColors.vcBgCard,
        cursorColor = ThresholdColors.vcPurple,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedLabelColor = ThresholdColors.vcSlate,
        unfocusedLabelColor = ThresholdColors.vcSlate,
        focusedPlaceholderColor = ThresholdColors.vcSlate,
        unfocusedPlaceholderColor = ThresholdColors.vcSlate,
    )

    // Focus first name field on open
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        firstNameFocus.requestFocus()
    }

    // Populate fields when a contact is picked from phone book
    LaunchedEffect(pickedContact) {
        // Reruns only when the caller passes a different pickedContact, so passing the same
        // contact again does not overwrite later edits. A null value leaves the fields as they are
        // rather than clearing them.
        pickedContact?.let {
            // Picked values replace whatever was typed; rough age and category are left unchanged.
            firstName = it.firstName
            lastName = it.lastName
            // A contact without a phone number clears the field, so a number typed earlier does
            // not stay next to the picked name.
            phone = it.phone ?: ""
        }
    }

    // Zero content insets stop the Scaffold from adding system-bar padding to the body. The body
    // applies only the inner padding for the top bar, plus imePadding for the keyboard.
    Scaffold(
        modifier = modifier,
        containerColor = ThresholdColors.vcBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            "Quick Add Contact",
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                            color = Color.White,
                        )
                        Text(
                            "MVP Connect",
                            fontSize = 11.sp,
                            color = ThresholdColors.vcTeal,
                        )
                    }
                },
                navigationIcon = {
                    // Match button (triggers matching + closes), beside the close button
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Appears only after at least one Save. It triggers matching and closes
                        // without calling onSaveContact, so anything still typed in the fields is
                        // not saved.
                        if (savedCount > 0) {
                            // Matching is triggered before dismissal, so onTriggerMatching runs
                            // while this screen is still composed.
                            Button(
                                onClick = {
                                    onTriggerMatching()
                                    onDismiss()
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = ThresholdColors.vcPurple),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            ) {
                                Text("START MATCH", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // Close button
                        IconButton(onClick = onDismiss) {
                            // Close only calls onDismiss. Field contents that were not saved are
                            // not passed anywhere.
                            Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThresholdColors.vcBg,
                    titleContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // ── Category Selector ──
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Category",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Creates one chip per enum entry, in declaration order. Tapping a chip
                    // replaces selectedCategory, so exactly one chip is selected at a time.
                    items(RelationshipCategory.entries) { category ->
                        val isSelected = category == selectedCategory
                        // Selected chips get the purple container, a white label and a check icon.
                        // Unselected chips use the card colour and a slate label.
                        FilterChip(
                            selected = isSelected,
                            onClick = { selectedCategory = category },
                            label = {
                                Text(
                                    category.displayName,
                                    color = if (isSelected) Color.White else ThresholdColors.vcSlate,
                                    fontSize = 12.sp,
                                )
                            },
                            leadingIcon = if (isSelected) {
                                {
                                    // Built only for the selected chip; for every other chip,
                                    // leadingIcon is null.
                                    Icon(
                                        Icons.Default.Check,
                                        contentDescription = null,
                                        tint = Color.White,
                                        modifier = Modifier.size(14.dp),
                                    )
                                }
                            } else null,
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = ThresholdColors.vcPurple,
                                containerColor = ThresholdColors.vcBgCard,
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                borderColor = Color(0xFF334155),
                                selected = isSelected,
                            ),
                            shape = RoundedCornerShape(8.dp),
                        )
                    }
                }
            }

            // ── Input Fields ──
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // First Name
                TextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    placeholder = { Text("First Name", color = ThresholdColors.vcSlate) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    textStyle = inputTextStyle,
                    colors = inputColors,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(firstNameFocus),
                )

                // Last Name
                TextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    placeholder = { Text("Last Name", color = ThresholdColors.vcSlate) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    textStyle = inputTextStyle,
                    colors = inputColors,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Rough Age
                TextField(
                    value = roughAge,
                    onValueChange = { roughAge = it },
                    placeholder = { Text("Rough Age", color = ThresholdColors.vcSlate) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                    textStyle = inputTextStyle,
                    colors = inputColors,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Phone
                TextField(
                    value = phone,
                    onValueChange = { phone = it },
                    placeholder = { Text("Phone", color = ThresholdColors.vcSlate) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                    ),
                    textStyle = inputTextStyle,
                    colors = inputColors,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // ── Pick from Phone Book ──
            Button(
                onClick = onPickContact,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThresholdColors.vcBgCard,
                    contentColor = ThresholdColors.vcPurpleLight,
                ),
            ) {
                // This button only starts the pick. Any result reaches the form later through
                // pickedContact and the effect above that fills the fields.
                Icon(
                    Icons.Default.People,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Pick from Phone Book", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }

            // Save and Match share the same enabled rule. Both are disabled while either one's
            // save is running.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // ── Save Button ──
                Button(
                    onClick = {
                        isSaving = true
                        scope.launch {
                            // Parsed at save time. "30" becomes 30, while "", "thirty" or a number
                            // too large for Int becomes 0. A typed 0 and a missing age therefore
                            // reach onSaveContact as the same value.
                            val age = roughAge.toIntOrNull() ?: 0
                            // The fields are read and trimmed before the suspend call, so " Ana "
                            // arrives as "Ana". The coroutine then waits here until onSaveContact
                            // returns.
                            onSaveContact(firstName.trim(), lastName.trim(), phone.trim(), age, selectedCategory)
                            // Everything below runs only after onSaveContact returns normally. The
                            // count rises before the fields are cleared.
                            savedCount++
                            isSaving = false
                            // The teal "SAVED" state shows for a moment while the fields are
                            // ready for the next person.
                            showSuccess = true

                            // Reset fields for next entry
                            firstName = ""
                            // Only the four text fields are cleared; selectedCategory carries over
                            // to the next entry.
                            lastName = ""
                            phone = ""
                            roughAge = ""
                            // Launched as a child of the save coroutine, so the 1.5-second wait
                            // does not delay the refocus below. The timer is cancelled if the
                            // scope goes away.
                            launch { delay(1_500); showSuccess = false }

                            // Refocus first name for rapid entry
                            firstNameFocus.requestFocus()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = canSave && !isSaving,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (showSuccess) ThresholdColors.vcTeal else ThresholdColors.vcPurple,
                    ),
                ) {
                    // Content is chosen in priority order: a spinner while saving, then SAVED
                    // while showSuccess is set, otherwise the default label. Because isSaving is
                    // cleared just before showSuccess is set, a save shows spinner, then SAVED,
                    // then SAVE.
                    if (isSaving) {
                        CircularProgressIndicator(
                            color = Color.White,
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else if (showSuccess) {
                        // Icon, spacer and text sit side by side in the button's row content.
                        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("SAVED", fontWeight = FontWeight.Bold)
                    } else {
                        // The trailing spaces in the label give a gap before the arrow icon.
                        Text("SAVE  ", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Icon(Icons.Default.ArrowDownward, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }

                // ── Match Button ──
                Button(
                    onClick = {
                        isSaving = true
                        scope.launch {
                            // Uses the same age fallback and trimming as the Save path, so a
                            // contact saved through Match receives identical values.
                            val age = roughAge.toIntOrNull() ?: 0
                            onSaveContact(firstName.trim(), lastName.trim(), phone.trim(), age, selectedCategory)
                            // The fields, savedCount and showSuccess are left untouched here,
                            // since the screen is closed two lines later.
                            isSaving = false
                            // Order matters here: the save finishes first, then matching is
                            // triggered, then the screen closes. If the save coroutine is
                            // cancelled first, neither callback below runs.
                            onTriggerMatching()
                            onDismiss()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = canSave && !isSaving,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ThresholdColors.vcTeal),
                ) {
                    // As with SAVE, the trailing spaces separate the label from the arrow icon.
                    Text("MATCH  ", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Default.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }

            // ── Saved count badge ──
            AnimatedVisibility(
                visible = savedCount > 0,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Fades in once savedCount passes 0. savedCount never decreases while the screen
                // is composed, so the badge then stays for the rest of the session.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(ThresholdColors.vcBgCard)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A teal check icon matches the teal text beside it.
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = ThresholdColors.vcTeal,
                        modifier = Modifier.size(16.dp),
                    )
                    Text(
                        "$savedCount contact${if (savedCount > 1) "s" else ""} saved \u2014 press Match to start voting.",
                        fontSize = 11.sp,
                        color = ThresholdColors.vcTeal,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
