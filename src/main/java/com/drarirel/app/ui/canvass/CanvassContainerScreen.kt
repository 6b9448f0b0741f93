/*
 * Composes the canvassing screen: a full-screen map, a bottom panel sized to 42% of the screen
 * height, a full-screen drawing overlay and a row of pills along the top, plus two modal sheets
 * opened on demand. Most state lives in CanvassViewModel; the composable reads its households,
 * draw mode, pending action, error toast and stats, and sends taps back as calls. On entry it logs
 * and requests location permission, starts auto-refresh and loads households. Location updates
 * start once permission is held, and both they and auto-refresh are stopped when their effects are
 * disposed. ListInfoSheet and InfoRow render the counts, data source and sync details of the list.
 */
package com.drarirel.app.ui.canvass

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.drarirel.app.models.CanvassScriptConfig
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.ui.shared.ErrorToast
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.util.MobileLog
import com.drarirel.app.viewmodels.CanvassViewModel
import com.drarirel.app.viewmodels.ContactsViewModel

/**
 * Main container for the canvassing screen.
 *
 * Layout (full-screen Box):
 *   Map underneath, with the full-screen handwriting canvas above the panel
 *   Bottom 42%: canvass sheet
 *   Top pill bar: Back | Draw | AI Chat | [spacer] | door count
 *   Script mode: ModalBottomSheet for the selected household
 */
@Composable
fun CanvassContainerScreen(
    viewModel: CanvassViewModel,
    contactsViewModel: ContactsViewModel,
    scriptConfig: CanvassScriptConfig?,
    candidateName: String,
    volunteerName: String,
    surveyQuestions: List<SurveyQuestionConfig>,
    assignedTo: String = volunteerName,
    campaignName: String = "",
    onAddContact: () -> Unit,
    onOpenCoach: () -> Unit = {},
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // screenHeightDp is read from the current configuration, so the panel height is recomputed
    // whenever the configuration changes, for example on rotation.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Dp arithmetic is floating point, so an 800dp screen gives 800 * 42 / 100 = 336dp and a 731dp
    // screen gives about 307dp; this value sizes the panel and offsets every bottom-anchored toast
    // so it sits 8dp above the panel.
    val panelHeight = screenHeight * 42 / 100
    // Set by tapping the door-count pill and cleared by the list-info sheet's dismiss request or
    // its Close button.
    var showListInfo by remember { mutableStateOf(false) }
    // A non-null id asks for script mode, but the sheet only appears when the id also resolves to
    // a Household through the lookup below.
    var selectedHouseholdId by remember { mutableStateOf<String?>(null) }
    // Keep the household object that opened canvass script mode so the
    // overlay can finish its dismissal animation if the live list briefly
    // removes the selected household during a refresh.
    var selectedHouseholdSnapshot by remember { mutableStateOf<Household?>(null) }
    // The live list is checked first, and a hit also replaces the snapshot with the fresh copy. On
    // a miss the snapshot is used only if its id still matches. For example, if household "h1"
    // drops out of the list during a refresh, the stored h1 snapshot keeps the sheet populated. If
    // neither source has it, the result is null and the sheet is not composed.
    val selectedHousehold = selectedHouseholdId?.let { id ->
        viewModel.households
            .firstOrNull { it.id == id }
            ?.also { selectedHouseholdSnapshot = it }
            ?: selectedHouseholdSnapshot?.takeIf { it.id == id }
    }

    // Show error toast
    val snackbarHostState = remember { SnackbarHostState() }

    // Log when canvass script mode opens.
    LaunchedEffect(selectedHouseholdId) {
        // The effect is keyed on the id, so the opened event is logged again every time the id
        // changes to another non-null value, including swipes to the next household.
        if (selectedHouseholdId != null) {
            MobileLog.i("CanvassScriptMode", "canvass_script_mode_opened")
        }
    }

    // Keyed on both the message and the retryable flag, so a change to either one restarts the
    // effect and cancels a snackbar that is still showing. Only non-retryable errors take this
    // path. showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // the message cleared in the view model. Retryable errors are left for the ErrorToast drawn
    // inside the Box.
    LaunchedEffect(viewModel.errorToast, viewModel.errorToastRetryable) {
        // A null message means there is nothing to show, so the effect ends without touching the
        // snackbar host.
        val msg = viewModel.errorToast ?: return@LaunchedEffect
        if (!viewModel.errorToastRetryable) {
            snackbarHostState.showSnackbar(msg)
            viewModel.dismissErrorToast()
        }
    }

    // Location permission
    val context = LocalContext.current
    // remember has no keys, so the permission check runs only on first composition. Afterwards the
    // value changes only through the launcher callback below. Either fine or coarse location is
    // enough to count as having location.
    var hasLocationPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The launcher result maps each requested permission to whether it was granted. Granting only
    // approximate location still sets the flag to true through the coarse entry.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        hasLocationPermission = results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Only the combined outcome is logged here, not which of the two permissions was granted.
        if (hasLocationPermission) {
            MobileLog.i("CanvassLocation", "permission_granted")
        } else {
            MobileLog.i("CanvassLocation", "permission_denied")
        }
    }

    // Log the initial location permission state and request it if missing.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition. It logs the
        // starting permission state and then requests both permissions together, but only when
        // neither one is already held.
        MobileLog.i("CanvassLocation", "canvass_screen_opened", mapOf(
            "has_location" to hasLocationPermission
        ))
        if (!hasLocationPermission) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    // Start continuous location updates once permission is granted; the
    // updates are torn down with the screen.
    if (hasLocationPermission) {
        // This DisposableEffect sits inside the permission check, so it enters composition when
        // the flag turns true and starts updates then. If the flag later turns false, or the
        // screen leaves composition, onDispose stops the updates.
        DisposableEffect(Unit) {
            viewModel.startLocationUpdates()
            onDispose { viewModel.stopLocationUpdates() }
        }
    }

    // Kick off auto-refresh polling as soon as the screen appears.
    // DisposableEffect tears it down on navigation away.
    DisposableEffect(Unit) {
        // Polling starts on first composition and is stopped in onDispose when the screen leaves,
        // so a new entry into the screen starts it again.
        viewModel.startAutoRefresh()
        onDispose { viewModel.stopAutoRefresh() }
    }

    // Trigger initial load of households and nearby contacts
    LaunchedEffect(Unit) {
        // Runs once on entry. The list-info sheet's sync button calls the same method again on
        // demand.
        viewModel.loadHouseholds()
    }
    // Nearby contacts are those in the loaded households' ZIPs, so they are computed once the
    // households are there, from whatever personEntries the contacts view model holds right now.
    // Entries that load later are not picked up by this effect.
    LaunchedEffect(viewModel.households.isNotEmpty()) {
        // The key is a Boolean, so this also runs on first composition while the list is still
        // empty. It runs again each time the flag flips, for example when a refresh empties the
        // list and a later one refills it.
        viewModel.loadNearbyContacts(contactsViewModel.personEntries)
    }

    // Box children are drawn in declaration order, so the map is drawn lowest, then the toasts and
    // panel, then the drawing canvas, and the top pills last so they stay tappable over the
    // canvas. Both modal sheets are declared outside the Box.
    Box(modifier = modifier.fillMaxSize()) {
        // The map receives the permission flag, so it recomposes when the launcher callback grants
        // or denies location.
        CanvassMapView(viewModel, hasLocationPermission, Modifier.fillMaxSize())

        // -- Handwriting toast — child-of-Box so align(...) works --
        AnimatedVisibility(
            visible = viewModel.handwritingConfirmation != null,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp)
                .padding(bottom = panelHeight + 8.dp)
        ) {
            // The null check repeats the visibility condition, so HandwritingToast is only ever
            // given a non-null string.
            viewModel.handwritingConfirmation?.let { HandwritingToast(it) }
        }

        // -- Undo pending action --
        AnimatedVisibility(
            visible = viewModel.pendingAction != null,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp)
                .padding(bottom = panelHeight + 8.dp)
        ) {
            // The name is looked up in the live list by the action's household id. It falls back
            // to the text "Household" when that id is no longer present, for example after a
            // refresh.
            viewModel.pendingAction?.let { action ->
                UndoBanner(
                    fullName = viewModel.households.firstOrNull { it.id == action.householdId }?.fullName ?: "Household",
                    label = action.newStatus.label,
                    onUndo = { viewModel.undoLastAction() }
                )
            }
        }

        // -- Error toast with Retry + Dismiss, anchored below the top bar --
        if (viewModel.errorToastRetryable) {
            // Retryable errors appear here under the top bar, offset 56dp from the top.
            // Non-retryable ones go through the snackbar effect instead, so each message is shown
            // in only one of the two places.
            viewModel.errorToast?.let { message ->
                ErrorToast(
                    message = message,
                    onRetry = { viewModel.retryLastPending() },
                    onDismiss = { viewModel.dismissErrorToast() },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 56.dp)
                )
            }
        }

        // Snackbar for errors
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = panelHeight + 8.dp),
            snackbar = { data -> Snackbar(snackbarData = data) }
        )

        // -- Bottom panel (42%) --
        Column(
            modifier = Modifier.align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A tap sets both the id and the snapshot, so the script sheet has a household to show
            // even before the next lookup against the live list.
            CanvassSheetView(
                viewModel = viewModel,
                onHouseholdTap = { household ->
                    MobileLog.i("CanvassScriptMode", "canvass_script_mode_open_requested")
                    selectedHouseholdId = household.id
                    selectedHouseholdSnapshot = household
                },
                onAddContact = onAddContact,
                surveyQuestions = surveyQuestions,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(panelHeight)
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            )
        }

        // -- Full-screen canvas: draw handwriting and recognize it --
        CanvasOverlayView(
            isDrawMode = viewModel.isDrawMode,
            onStroke = { bitmap ->
                viewModel.processHandwriting(
                    bitmap = bitmap,
                    households = viewModel.households,
                    onAddContact = AddCanvassContact(contactsViewModel)
                )
            },
            modifier = Modifier.fillMaxSize()
        )

        // -- Top overlay — pills float on top of the table --
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Back to launcher. Disabled while draw mode is on.
            PillIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                label = "Back",
                onClick = onBack,
                enabled = !viewModel.isDrawMode
            )

            // The fixed 6dp gaps separate the Back, Draw and AI Chat pills. The weighted spacer
            // further along takes all the remaining width.
            Spacer(Modifier.width(6.dp))

            // Draw mode toggle
            DrawModeToggle(
                isDrawMode = viewModel.isDrawMode,
                onToggle = { viewModel.isDrawMode = !viewModel.isDrawMode }
            )

            Spacer(Modifier.width(6.dp))

            // Back, AI Chat and the door-count pill are all disabled while drawing. Only the Draw
            // toggle stays active, so draw mode can always be switched off.
            PillIconButton(
                icon = Icons.Default.AutoAwesome,
                label = "AI Chat",
                onClick = onOpenCoach,
                enabled = !viewModel.isDrawMode
            )

            // A weight of 1f absorbs the leftover row width and pushes the door-count pill to the
            // trailing edge.
            Spacer(Modifier.weight(1f))

            // Shows knocked doors out of stats.total, and a tap sets showListInfo to open the
            // list-info sheet.
            DoorCountPill(
                knocked = viewModel.knockedDoorsCount,
                total = viewModel.stats.total,
                onClick = { showListInfo = true },
                enabled = !viewModel.isDrawMode
            )
        }
    }

    // Both conditions must hold, so a selected id that resolves to nothing shows no sheet. The
    // sheet state is remembered inside this branch, so it is created fresh each time the sheet
    // opens. A dismiss request clears the id and the snapshot together, which removes the sheet
    // from composition.
    if (selectedHouseholdId != null && selectedHousehold != null) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                MobileLog.i(
                    "CanvassScriptMode",
                    "canvass_script_mode_closed",
                    mapOf("reason" to "sheet_dismiss_request")
                )
                selectedHouseholdId = null
                selectedHouseholdSnapshot = null
            },
            sheetState = sheetState,
            containerColor = ThresholdColors.canvassSurface
        ) {
            // The save log records only the status value, whether there is a sub-status, whether
            // there are notes and the survey response count, never the notes text itself. Swiping
            // to another member replaces both the id and the snapshot, so the same sheet stays
            // open with new content. Done clears the selection just as a dismiss request does.
            ScriptModeSheet(
                household = selectedHousehold,
                allHouseholds = viewModel.households,
                scriptConfig = scriptConfig,
                candidateName = candidateName,
                volunteerName = volunteerName,
                surveyQuestions = surveyQuestions,
                onSaveStatus = { id, status, subStatus, notes, survey ->
                    MobileLog.i(
                        "CanvassScriptMode",
                        "canvass_script_mode_saved",
                        mapOf(
                            "status" to status.value,
                            "has_sub_status" to (subStatus != null),
                            "has_notes" to !notes.isNullOrBlank(),
                            "response_count" to (survey?.size ?: 0)
                        )
                    )
                    viewModel.restoreInlineSnapshot(id, status, subStatus, notes, survey)
                    if (status != CanvassStatus.UNVISITED) {
                        // Saving UNVISITED only restores the inline snapshot. Any other status
                        // also asks the view model to collapse the inline flow for that household
                        // id.
                        viewModel.requestInlineFlowCollapse(id)
                    }
                },
                onSwipeNext = { member ->
                    MobileLog.i("CanvassScriptMode", "canvass_script_mode_switched_household")
                    selectedHouseholdId = member.id
                    selectedHouseholdSnapshot = member
                },
                onDone = {
                    MobileLog.i(
                        "CanvassScriptMode",
                        "canvass_script_mode_closed",
                        mapOf("reason" to "explicit_done")
                    )
                    selectedHouseholdId = null
                    selectedHouseholdSnapshot = null
                }
            )
        }
    }

    // List-info bottom sheet
    if (showListInfo) {
        // The sheet state is created inside this branch, so each opening starts from a new state
        // that skips the partially expanded position.
        ModalBottomSheet(
            onDismissRequest = { showListInfo = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ThresholdColors.canvassSurface
        ) {
            // Sync Now reloads households through the view model but does not close the sheet, so
            // the counts shown here update in place.
            ListInfoSheet(
                viewModel = viewModel,
                assignedTo = assignedTo,
                campaignName = campaignName,
                onSyncNow = { viewModel.loadHouseholds() },
                onDismiss = { showListInfo = false }
            )
        }
    }
}

/**
 * Shows a full-width banner reading the household name and the new status label, with an Undo
 * button. Both the fill and the border are tinted with the undo colour, at 15% and 40% alpha
 * respectively.
 */
@Composable
private fun UndoBanner(fullName: String, label: String, onUndo: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassStatusUndo.copy(alpha = 0.15f))
            .border(1.dp, ThresholdColors.canvassStatusUndo.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Undo,
            contentDescription = null,
            tint = ThresholdColors.canvassStatusUndo,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(10.dp))
        // Giving the text weight(1f) lets a long name take the leftover width while the Undo
        // button keeps its own size.
        Text(
            "$fullName — $label",
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = onUndo) {
            Text(
                "Undo",
                style = MaterialTheme.typography.labelMedium,
                color = ThresholdColors.canvassStatusUndo
            )
        }
    }
}

/** Toast shown after a handwriting stroke recognition, confirming what was matched. */
@Composable
private fun HandwritingToast(text: String, modifier: Modifier = Modifier) {
    // The text is centred across the full width on a brand-coloured background at 90% opacity,
    // with rounded corners matching the undo banner.
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThresholdColors.canvassBrand.copy(alpha = 0.9f))
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

/**
 * A 44dp square pill with 12dp rounded corners that shows only an icon. The label is used solely
 * as the icon's contentDescription. When disabled, clicks are switched off and the icon is dimmed
 * to 30% white.
 */
@Composable
private fun PillIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(enabled = enabled) { onClick() }
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The tint is the only visual sign of the disabled state, because the pill background does
        // not change.
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = if (enabled) Color.White else Color.White.copy(alpha = 0.3f),
            modifier = Modifier.size(20.dp)
        )
    }
}

/**
 * Shows a home icon followed by "knocked/total", for example "12/40". When disabled, clicks are
 * off and both the icon and the text drop to 40% alpha.
 */
@Composable
private fun DoorCountPill(
    knocked: Int,
    total: Int,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Home,
                contentDescription = null,
                tint = ThresholdColors.canvassBrand.copy(alpha = if (enabled) 1f else 0.4f),
                modifier = Modifier.size(14.dp)
            )
            Spacer(Modifier.width(5.dp))
            Text(
                "$knocked/$total",
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = if (enabled) 1f else 0.4f)
            )
        }
    }
}

/**
 * Has no enabled parameter, so it is always clickable. When on, it switches to an 85% brand
 * background with white content; when off, it uses the same dark translucent background as the
 * other pills.
 */
@Composable
private fun DrawModeToggle(isDrawMode: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isDrawMode) ThresholdColors.canvassBrand.copy(alpha = 0.85f)
                else Color.Black.copy(alpha = 0.55f)
            )
            .clickable { onToggle() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Draw mode",
            tint = if (isDrawMode) Color.White else ThresholdColors.canvassTextPrimary,
            modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "Draw",
            style = MaterialTheme.typography.labelMedium,
            color = if (isDrawMode) Color.White else ThresholdColors.canvassTextPrimary
        )
    }
}

/**
 * Builds the list-info sheet from the view model's counts, stats and data source. Only the SAMPLE
 * source changes the sync heading and button wording; every other source uses the same labels.
 */
@Composable
internal fun ListInfoSheet(
    viewModel: CanvassViewModel,
    assignedTo: String,
    campaignName: String,
    onSyncNow: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dataSource = viewModel.householdDataSource
    // Any data source other than SAMPLE falls into the else branch and reads as a real sync.
    val syncLabel = if (dataSource == CanvassViewModel.HouseholdDataSource.SAMPLE) "Sample Loaded" else "Last Synced"
    val refreshLabel = if (dataSource == CanvassViewModel.HouseholdDataSource.SAMPLE) "Reload Sample" else "Sync Now"

    val knocked = viewModel.knockedDoorsCount
    val total = viewModel.stats.total
    // With 12 knocked out of 40 total the progress is 0.3. A total of 0 gives 0 instead of
    // dividing 0 by 0, which would yield NaN.
    val progress = if (total > 0) knocked.toFloat() / total.toFloat() else 0f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ThresholdColors.canvassSurface)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "List Info",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = ThresholdColors.canvassInk
        )

        Spacer(Modifier.height(24.dp))

        // Progress Ring
        Box(contentAlignment = Alignment.Center) {
            // A full ring at 16% alpha acts as the track. The second indicator, drawn on top at
            // the same size and stroke, shows the actual progress.
            CircularProgressIndicator(
                progress = { 1f },
                modifier = Modifier.size(120.dp),
                color = ThresholdColors.canvassBlue.copy(alpha = 0.16f),
                strokeWidth = 10.dp,
                strokeCap = StrokeCap.Round
            )
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(120.dp),
                color = ThresholdColors.canvassBlue,
                strokeWidth = 10.dp,
                strokeCap = StrokeCap.Round
            )
            // The ring's centre shows the knocked count large, with "of total" beneath it.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "$knocked",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = ThresholdColors.canvassInk
                )
                Text(
                    text = "of $total",
                    fontSize = 14.sp,
                    color = ThresholdColors.canvassMutedInk
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // Info rows
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ThresholdColors.canvassPaper)
                .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(16.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            InfoRow("Total Doors", "$total")
            // The caption states the definition of Knocked that the count uses: any recorded
            // outcome counts, not only doors where someone answered.
            InfoRow("Knocked", "$knocked", caption = "Knocked = doors with any outcome recorded")
            InfoRow("Reached", "${viewModel.stats.reachedTotal}", caption = "Reached = doors where you spoke with someone")
            InfoRow("Knocked Today", "${viewModel.stats.knockedToday}")
            InfoRow("Active Volunteers", "${viewModel.stats.activeVolunteers}")

            Divider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = ThresholdColors.canvassLine
            )

            // ifBlank shows an em dash when the value is empty or whitespace only, so the row
            // never renders an empty value.
            InfoRow("Assigned To", assignedTo.ifBlank { "—" })
            InfoRow("Campaign", campaignName.ifBlank { "—" })
            // The label, the detail line and the sync caption further down are all read from the
            // data source value itself.
            InfoRow("List Source", dataSource.label)
            Text(
                dataSource.detail,
                modifier = Modifier.fillMaxWidth(),
                color = ThresholdColors.canvassMutedInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            Divider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = ThresholdColors.canvassLine
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ThresholdColors.canvassMutedInk
                )
                Spacer(Modifier.width(8.dp))
                Text(syncLabel, fontSize = 15.sp, color = ThresholdColors.canvassMutedInk)
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E))
                )
                Spacer(Modifier.width(6.dp))
                // A null lastSyncTime is shown as "Never".
                Text(
                    viewModel.lastSyncTime ?: "Never",
                    fontSize = 15.sp,
                    color = ThresholdColors.canvassInk,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                dataSource.syncLabel,
                modifier = Modifier.fillMaxWidth(),
                color = ThresholdColors.canvassMutedInk,
                fontSize = 12.sp
            )
        }

        Spacer(Modifier.height(16.dp))

        // The click is forwarded to onSyncNow. In the container screen this reloads households.
        Button(
            onClick = onSyncNow,
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, ThresholdColors.canvassLine, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThresholdColors.canvassPaper,
                contentColor = ThresholdColors.canvassBlue
            )
        ) {
            Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(refreshLabel, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(8.dp))

        // Close only calls onDismiss, which in the container screen sets showListInfo to false.
        TextButton(
            onClick = onDismiss,
            content = { Text("Close") }
        )
    }
}

/**
 * A label/value row with the value pushed to the trailing edge and an
 * optional caption underneath.
 */
@Composable
internal fun InfoRow(
    label: String, value: String, caption: String? = null,
    modifier: Modifier = Modifier,
) {
    // Lays out a full-width label and value pair, with an optional caption line underneath.
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                fontSize = 15.sp,
                color = ThresholdColors.canvassMutedInk,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = value,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = ThresholdColors.canvassInk,
            )
        }
        // Only a null caption is skipped. An empty string still renders a blank line with 4dp of
        // bottom padding.
        if (caption != null) {
            Text(
                text = caption,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                fontSize = 12.sp,
                color = ThresholdColors.canvassMutedInk,
            )
        }
    }
}

// Stores whether fine or coarse location was granted and starts location updates when it was.
private fun onLocationPermissionResult(
    viewModel: CanvassViewModel,
    hasLocationPermissionState: MutableState<Boolean>,
    permissions: Map<String, Boolean>
) {
    // Delegating to the MutableState means the assignment below writes the caller's state
    // directly, so anything reading that state recomposes.
    var hasLocationPermission by hasLocationPermissionState
    // As in the launcher callback, a grant for either the fine or the coarse permission counts as
    // having location.
    hasLocationPermission =
        permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
        permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    // Unlike the container's callback, this logs fine and coarse separately alongside the combined
    // result.
    MobileLog.i(
        "CanvassLocation",
        "canvass_location_permission_result",
        mapOf(
            "has_fine_permission" to (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true),
            "has_coarse_permission" to (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true),
            "has_location" to hasLocationPermission
        )
    )
    // Starts updates only when a permission was granted. A denial leaves the current update state
    // untouched.
    if (hasLocationPermission) {
        viewModel.startLocationUpdates()
    }
}
