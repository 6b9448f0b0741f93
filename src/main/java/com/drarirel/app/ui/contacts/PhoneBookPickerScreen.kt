/*
 * Shows a contacts-import picker that first asks for the contacts permission, then lists the
 * contacts held by the service with search and multi-selection. Authorization and the contact list
 * come from the service's state flows, while the search text and the set of selected ids live only
 * in this screen. Granting permission goes through the launcher to the service, and the
 * LaunchedEffect keyed on authorization then starts the fetch. The top-bar import action hands the
 * chosen contacts to onSelect, and the close icon calls onDismiss; neither clears the local
 * selection.
 */
package com.drarirel.app.ui.contacts

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.PhoneBookService
import kotlinx.coroutines.launch

/**
 * Stateless toward its caller: the screen never stores the picked contacts itself, it only reports
 * them through onSelect, so the caller decides whether to close the screen after import.
 */
@Composable
fun PhoneBookPickerScreen(
    phoneBookService: PhoneBookService,
    onSelect: (List<PhoneBookService.PhoneBookContact>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both values are collected as Compose state, so any change pushed by the service recomposes
    // the screen and switches between the permission prompt and the list.
    val isAuthorized by phoneBookService.isAuthorized.collectAsState()
    val contacts by phoneBookService.contacts.collectAsState()
    val scope = rememberCoroutineScope()

    // Local search and selection state
    var searchText by remember { mutableStateOf("") }
    // Holds contact ids rather than contact objects, and is not reset when the search text
    // changes, so a contact selected earlier stays selected while a later search hides it.
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on both contacts and searchText, so the search is rerun when the text changes or a new
    // list arrives; without the contacts key a completed fetch would leave the old, possibly empty
    // result on screen.
    val displayedContacts = remember(contacts, searchText) {
        phoneBookService.search(searchText)
    }

    // The permission result arrives on the main thread outside composition, so the service call is
    // launched in the screen's coroutine scope; it is cancelled if the screen leaves composition.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        scope.launch {
            phoneBookService.onPermissionResult(granted)
        }
    }

    // Fetch when permission is granted and contacts are empty
    LaunchedEffect(isAuthorized) {
        // Runs on first composition and each time authorization flips. With permission already
        // granted and 40 contacts loaded, nothing is fetched; after a fresh grant with an empty
        // list, one fetch starts. The contacts value read here is the one current when the effect
        // starts.
        if (isAuthorized && contacts.isEmpty()) {
            phoneBookService.fetchContacts()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    PhoneBookPickerTitle()
                },
                navigationIcon = {
                    PhoneBookPickerNavigationIcon(onDismiss = onDismiss)
                },
                actions = {
                    PhoneBookPickerActions(
                        contacts = contacts,
                        onSelect = onSelect,
                        selectedIds = selectedIds,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThresholdColors.vcBg,
                ),
            )
        },
        containerColor = ThresholdColors.vcBg,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(ThresholdColors.vcBg)) {
            // Anything not authorized shows only the prompt; the search field, counts and list
            // appear only once the service reports authorization.
            if (!isAuthorized) {
                // Permission prompt
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Decorative icon, so no content description is given to accessibility
                    // services.
                    Icon(
                        Icons.Default.Contacts,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = ThresholdColors.vcPurple,
                    )
                    // Spacers set the vertical rhythm of the prompt: 16 dp under the icon, 8 dp
                    // under the title, 24 dp above the button.
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Access Your Contacts",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Import people from your phone's contact list to quickly add them",
                        color = ThresholdColors.vcSlate,
                        fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(24.dp))
                    // Requests READ_CONTACTS through the system dialog; the manifest must declare
                    // this permission for the request to be able to succeed.
                    Button(
                        onClick = { permissionLauncher.launch(
                            android.Manifest.permission.READ_CONTACTS
                        ) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThresholdColors.vcPurple
                        ),
                    ) {
                        PermissionButtonLabel()
                    }
                }
            } else {
                // Contact list with search
                Column(modifier = Modifier.fillMaxSize()) {
                    // Search field
                    TextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth().padding(
                            horizontal = 16.dp, vertical = 8.dp
                        ),
                        placeholder = { SearchPlaceholder() },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = ThresholdColors.vcBgCard,
                            unfocusedContainerColor = ThresholdColors.vcBgCard,
                            cursorColor = ThresholdColors.vcPurple,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )

                    // Selection count header
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(
                            horizontal = 16.dp, vertical = 8.dp
                        ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the visible count until something is selected, then the selection
                        // count, which also includes selected contacts hidden by the current
                        // search.
                        Text(
                            if (selectedIds.isEmpty()) "${displayedContacts.size} contacts" else "${selectedIds.size} selected",
                            color = if (selectedIds.isEmpty()) ThresholdColors.vcSlate else ThresholdColors.vcPurple,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )

                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Switches to Deselect All when the number of selected ids equals the
                            // number of displayed contacts and the list is not empty: with 3 shown
                            // and 3 selected, Deselect All appears; with 3 shown and 2 selected,
                            // Select All appears.
                            if (selectedIds.size == displayedContacts.size && displayedContacts.isNotEmpty()) {
                                TextButton(onClick = { selectedIds = emptySet() }) {
                                    DeselectAllLabel()
                                }
                            } else {
                                // Replaces the whole selection with the ids now displayed, so
                                // selections outside the current search result are dropped.
                                TextButton(onClick = {
                                    selectedIds = displayedContacts.map { it.id }.toSet()
                                }) {
                                    SelectAllLabel()
                                }
                            }
                            // Clear is offered next to either button whenever anything is
                            // selected, and empties the selection the same way Deselect All does.
                            if (selectedIds.isNotEmpty()) {
                                TextButton(onClick = { selectedIds = emptySet() }) {
                                    ClearSelectionLabel()
                                }
                            }
                        }
                    }

                    // Contact list
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Items are keyed by contact id, which keeps row state attached to the
                        // right contact as the list changes; ids must be unique within the
                        // displayed list, since the lazy list rejects duplicate keys.
                        items(displayedContacts.size, key = { displayedContacts[it].id }) { index ->
                            PhoneBookContactRow(
                                contact = displayedContacts[index],
                                selectedIds = selectedIds,
                                onSelectedIdsChange = { selectedIds = it },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one selectable contact and reports a new selection set upward instead of changing state
 * itself.
 */
@Composable
private fun PhoneBookContactRow(
    contact: PhoneBookService.PhoneBookContact,
    selectedIds: Set<String>,
    onSelectedIdsChange: (Set<String>) -> Unit,
) {
    // Derived from the set passed in on each recomposition, so the row always mirrors the parent's
    // selection.
    val isSelected = selectedIds.contains(contact.id)

    // clickable comes before padding so the whole padded row, not only its content, responds to
    // taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // Builds a new set with the id removed or added instead of mutating the old one, so
            // the state holder receives a different value and recomposes.
            onSelectedIdsChange(
                if (isSelected) selectedIds - contact.id else selectedIds + contact.id
            )
        }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Check circle
        Icon(
            if (isSelected) Icons.Default.CheckCircle else Icons.Default.Circle,
            contentDescription = null,
            tint = if (isSelected) ThresholdColors.vcPurple else ThresholdColors.vcSlate,
            modifier = Modifier.size(24.dp),
        )

        Spacer(Modifier.width(12.dp))

        // Weight 1 makes the text column take the width left after the 24 dp icon and 12 dp
        // spacer.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    contact.fullName,
                    color = Color.White,
                    fontSize = 16.sp,
                    maxLines = 1,
                )
            }
            // Joins the phone and a non-blank address: a phone "a" with address "b" shows "a · b",
            // a null or blank address shows just "a", and both missing give an empty line.
            Text(
                listOfNotNull(contact.phone, contact.address?.takeIf { it.isNotBlank() }).joinToString(" · "),
                color = ThresholdColors.vcSlate,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun PhoneBookPickerTitle() {
    Text("Import Contacts", color = Color.White, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun PhoneBookPickerNavigationIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }
}

/** Imports the selected contacts; disabled until one is selected. */
@Composable
private fun PhoneBookPickerActions(
    contacts: List<PhoneBookService.PhoneBookContact>,
    onSelect: (List<PhoneBookService.PhoneBookContact>) -> Unit,
    selectedIds: Set<String>,
) {
    // Filters the full contact list, not the search result, so selections hidden by the search are
    // still imported; the result follows the list order, and selected ids with no matching contact
    // are skipped.
    TextButton(onClick = { onSelect(contacts.filter { it.id in selectedIds }) }, enabled = selectedIds.isNotEmpty()) {
        // The count in the label is the number of selected ids, which can exceed the number of
        // contacts returned if an id no longer matches one.
        Text(
            if (selectedIds.isEmpty()) "Import" else "Import (${selectedIds.size})",
            color = if (selectedIds.isEmpty()) ThresholdColors.vcSlate else ThresholdColors.vcPurpleLight,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun PermissionButtonLabel() {
    // Label of the permission button, white on the purple container set by the caller.
    Text("Allow Access", color = Color.White, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SearchPlaceholder() {
    // Placeholder is shown only while the search text is empty.
    Text("Search contacts", color = ThresholdColors.vcSlate)
}

@Composable
private fun DeselectAllLabel() {
    // Same accent color as Select All, so the toggle keeps its look when it switches label.
    Text("Deselect All", color = ThresholdColors.vcPurpleLight)
}

@Composable
private fun SelectAllLabel() {
    Text("Select All", color = ThresholdColors.vcPurpleLight)
}

@Composable
private fun ClearSelectionLabel() {
    // Drawn in the muted color to set it apart from the Select All and Deselect All toggle.
    Text("Clear", color = ThresholdColors.vcSlate)
}
