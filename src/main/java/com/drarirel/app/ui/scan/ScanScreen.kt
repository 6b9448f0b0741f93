/*
 * Turns a photo of a paper sheet into saved records in three steps: pick a sheet kind, scan a
 * photo, then review and save. A chosen or camera photo goes to scan(), which Base64-encodes it
 * and sends it to ScanRepository for the current mode. The rows that come back fill either drafts
 * (petitions) or rows plus excluded (sign-in and contact sheets). The user edits names and unticks
 * rows, and save() sends only the kept ones through ApiClient to the matching admin endpoint. The
 * busy, error, notice and scanned flags are shared by both calls and drive what the single Column
 * shows.
 */
package com.drarirel.app.ui.scan

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.drarirel.app.models.VolunteerInfo
import com.drarirel.app.models.VolunteersResponse
import com.drarirel.app.services.api.AdminContactInput
import com.drarirel.app.services.api.AdminCreateContactsBody
import com.drarirel.app.services.api.AdminEndpoints
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.CreatePetitionBody
import com.drarirel.app.services.api.CreatePetitionResponse
import com.drarirel.app.services.api.CreateSignInSheetBody
import com.drarirel.app.services.api.CreateSignInSheetResponse
import com.drarirel.app.services.api.PetitionSignatureInput
import com.drarirel.app.services.api.SignInEntryInput
import com.drarirel.app.services.repositories.ScanRepository
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.AuthViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The kinds of sheet, as the scan endpoint names them, and their labels. */
private val scanModes = listOf("signin" to "Sign-in sheet", "petition" to "Petition", "contacts" to "Contact sheet")

/**
 * The Scan tab: the user picks the kind of sheet, takes or chooses a photo of it, reviews the rows
 * the backend read (edit a name, untick a row) and, as a campaign admin, saves them: a sign-in
 * sheet with its event, a petition (then matched to the voter file), or contacts for a volunteer.
 */
@Composable
fun ScanScreen(authVM: AuthViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { ScanRepository() }
    // Only mode and photoUri are saveable, so they survive activity recreation; every other field
    // here resets to its initial value after recreation.
    var mode by rememberSaveable { mutableStateOf("signin") }
    var busy by remember { mutableStateOf(false) }
    // error and notice are cleared together when a scan starts, so each message belongs to the
    // most recent action.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var scanned by remember { mutableStateOf(false) }
    // The Base64 text of the last scanned photo is kept so a petition save can upload it with its
    // signatures.
    var image by remember { mutableStateOf<String?>(null) }
    // The rows under review: petitions as drafts, sign-in and contact sheets as scanned contacts.
    var drafts by remember { mutableStateOf<List<PetitionSignatureDraft>>(emptyList()) }
    var rows by remember { mutableStateOf<List<ScannedContactResponse>>(emptyList()) }
    // Holds indices into rows that the user has unticked. Petition drafts carry their own included
    // flag and ignore this set.
    var excluded by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var eventTitle by remember { mutableStateOf("") }
    var eventDate by remember { mutableStateOf("") }
    var petitionerName by remember { mutableStateOf("") }
    var volunteers by remember { mutableStateOf<List<VolunteerInfo>>(emptyList()) }
    // Stays null until a volunteer chip is tapped, and canSave refuses contact saves while it is
    // null.
    var volunteerId by remember { mutableStateOf<String?>(null) }
    // The camera writes into this URI, and the TakePicture callback reads it back, so it must
    // survive while the camera activity is in front.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    fun scan(uri: Uri) {
        // Clears the previous review and unticked indices before the request, so a failed scan
        // leaves scanned false and shows no stale rows.
        busy = true; error = null; notice = null; scanned = false; excluded = emptySet()
        scope.launch {
            try {
                // The file is read off the main thread. A null stream makes !! throw, and the
                // catch below reports that like any other read failure.
                val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
                val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                // NO_WRAP yields one unbroken Base64 line with no inserted newlines.
                val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
                image = encoded
                when (mode) {
                    "signin" -> repository.processSignInSheet(encoded, mimeType).let {
                        eventTitle = it.eventTitle.orEmpty(); eventDate = it.eventDate.orEmpty(); rows = it.entries
                    }
                    "petition" -> repository.processPetitionSheet(encoded, mimeType).let { response ->
                        petitionerName = response.petitionerName.orEmpty()
                        drafts = response.signatures.map {
                            // Each draft gets a fresh random id because the scanned line numbers
                            // may be null.
                            PetitionSignatureDraft(UUID.randomUUID().toString(), it.lineNumber, it.firstName, it.lastName, it.address, it.city, it.zip, it.dateSigned)
                        }
                    }
                    else -> {
                        // Questions are null when no campaign config is loaded, and then no survey
                        // questions are sent with the scan.
                        val questions = authVM.campaignConfig?.getResolvedSurveyQuestions()?.map { ScanSurveyQuestion(it.id, it.question, it.type, it.options) }
                        rows = repository.processSheet(encoded, mimeType, mode, questions).contacts
                        // The volunteer list for the "Add these contacts for" chips is fetched
                        // only for admins, because only admins see those chips.
                        if (authVM.isAdmin) volunteers = ApiClient.request<VolunteersResponse>(AdminEndpoints.volunteers).volunteers
                    }
                }
                // Reached only if every call above succeeded, so the review shows up only for a
                // complete result.
                scanned = true
            } catch (e: Exception) {
                error = e.message ?: "The sheet could not be read"
            }
            // Runs after both success and caught failure, which re-enables the photo buttons.
            busy = false
        }
    }

    // TakePicture reports only whether it succeeded. The image itself is at photoUri, which was
    // set just before launch.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) photoUri?.let { scan(it) }
    }
    // GetContent yields null when the user backs out, and then nothing is scanned.
    val choosePicture = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { scan(it) } }

    // Counts the rows that would be saved. For example, 5 scanned rows with excluded = {1, 3}
    // gives 3.
    val count = if (mode == "petition") drafts.count { it.included } else rows.indices.count { it !in excluded }
    // Sign-in needs an event title, contacts need a chosen volunteer, and petitions need nothing
    // extra. Every mode also needs at least one row kept.
    val canSave = when (mode) {
        "signin" -> eventTitle.isNotBlank()
        "contacts" -> volunteerId != null
        else -> true
    } && count > 0

    fun save() {
        busy = true; error = null
        scope.launch {
            try {
                // Keeps rows by position, so indices in excluded must still match the current rows
                // list. This is why edits replace rows in place rather than removing them.
                val kept = rows.filterIndexed { i, _ -> i !in excluded }
                notice = when (mode) {
                    "signin" -> {
                        val entries = kept.map { SignInEntryInput(it.firstName, it.lastName, it.phone, it.email, it.address, it.zip) }
                        val saved = ApiClient.request<CreateSignInSheetResponse>(
                            AdminEndpoints.createSignInSheet(CreateSignInSheetBody(eventTitle.trim(), eventDate.trim().ifEmpty { null }, entries)),
                        )
                        "Saved ${saved.entryCount} attendees of ${eventTitle.trim()}."
                    }
                    "petition" -> {
                        val signatures = drafts.filter { it.included }.map {
                            PetitionSignatureInput(it.lineNumber, it.firstName, it.lastName, it.address, it.city, it.zip, it.dateSigned)
                        }
                        val saved = ApiClient.request<CreatePetitionResponse>(
                            AdminEndpoints.createPetition(CreatePetitionBody(petitionerName.trim().ifEmpty { null }, signatures, image)),
                        )
                        // Matching needs the sheetId that the create call returns, so it can only
                        // run after that call. The notice is set only if both calls succeed.
                        ApiClient.requestVoid(AdminEndpoints.matchPetition(saved.sheetId))
                        "Saved ${saved.signatureCount} signatures and matched them to the voter file."
                    }
                    else -> {
                        val contacts = kept.map { AdminContactInput(it.firstName, it.lastName, it.phone, it.email, it.address, it.city, it.zip, it.surveyResponses) }
                        // The !! holds because canSave requires a volunteerId in contacts mode,
                        // and Save stays disabled until then.
                        ApiClient.requestVoid(AdminEndpoints.createContacts(AdminCreateContactsBody(volunteerId!!, contacts, "scan")))
                        "Added ${contacts.size} contacts for ${volunteers.firstOrNull { it.userId == volunteerId }?.name.orEmpty()}."
                    }
                }
                // Ends the review after a save but leaves the notice in place so the user sees the
                // result.
                scanned = false; rows = emptyList(); drafts = emptyList()
            } catch (e: Exception) {
                error = e.message ?: "Saving failed"
            }
            busy = false
        }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Scan a sheet", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching kind drops the current rows and drafts so a result is never shown under
            // another mode's layout.
            scanModes.forEach { (value, label) ->
                FilterChip(
                    selected = mode == value,
                    onClick = { mode = value; scanned = false; rows = emptyList(); drafts = emptyList(); notice = null },
                    label = { Text(label) },
                )
            }
        }
        val buttonColors = ButtonDefaults.buttonColors(containerColor = ThresholdColors.vcPurple, contentColor = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each shot gets a new timestamped file under cacheDir/scans. The FileProvider
            // authority must match a provider with that authority declared for the app, or
            // getUriForFile throws.
            Button(onClick = {
                val file = File(context.cacheDir, "scans").apply { mkdirs() }.resolve("sheet-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                photoUri = uri
                takePicture.launch(uri)
            }, enabled = !busy, colors = buttonColors) { Text("Take photo") }
            Button(onClick = { choosePicture.launch("image/*") }, enabled = !busy, colors = buttonColors) { Text("Choose photo") }
        }
        if (busy) CircularProgressIndicator(color = ThresholdColors.vcPurple)
        error?.let { Text(it, color = ThresholdColors.vcCoral) }
        notice?.let { Text(it, color = ThresholdColors.vcTeal) }

        // A successful scan that read nothing gets this hint instead of an empty review.
        if (scanned && rows.isEmpty() && drafts.isEmpty()) {
            Text("No rows could be read from this photo. Try a sharper, well-lit photo of the sheet.", color = ThresholdColors.vcSlate)
        } else if (scanned) {
            when (mode) {
                "signin" -> {
                    OutlinedTextField(eventTitle, { eventTitle = it }, label = { Text("Event title") }, colors = fieldColors, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(eventDate, { eventDate = it }, label = { Text("Event date") }, colors = fieldColors, modifier = Modifier.fillMaxWidth())
                }
                "petition" -> OutlinedTextField(petitionerName, { petitionerName = it }, label = { Text("Petitioner") }, colors = fieldColors, modifier = Modifier.fillMaxWidth())
            }
            Text("$count rows to save", color = ThresholdColors.vcSlate)
            if (mode == "petition") {
                drafts.forEachIndexed { i, draft ->
                    ScanRow(
                        draft.firstName, draft.lastName, listOfNotNull(draft.address, draft.city, draft.zip, draft.dateSigned).joinToString(" · "),
                        included = draft.included,
                        onIncluded = { on -> drafts = drafts.toMutableList().also { it[i] = draft.copy(included = on) } },
                        onName = { first, last -> drafts = drafts.toMutableList().also { it[i] = draft.copy(firstName = first, lastName = last) } },
                    )
                }
            } else {
                rows.forEachIndexed { i, row ->
                    ScanRow(
                        row.firstName, row.lastName, listOfNotNull(row.phone, row.email, row.address, row.zip).joinToString(" · "),
                        included = i !in excluded,
                        onIncluded = { on -> excluded = if (on) excluded - i else excluded + i },
                        onName = { first, last -> rows = rows.toMutableList().also { it[i] = row.copy(firstName = first, lastName = last) } },
                    )
                }
            }
            // Non-admins can still scan and review, but they get no Save button.
            if (!authVM.isAdmin) {
                Text("Only campaign admins can save scanned sheets.", color = ThresholdColors.vcSlate)
            } else {
                if (mode == "contacts") {
                    Text("Add these contacts for", color = ThresholdColors.vcSlate)
                    // This list is filled only by a contacts scan run by an admin, so in other
                    // cases no chips appear.
                    volunteers.forEach { v ->
                        FilterChip(selected = v.userId == volunteerId, onClick = { volunteerId = v.userId }, label = { Text(v.name) })
                    }
                }
                // Save is also disabled while busy, which prevents a second save from starting
                // during the first.
                Button(onClick = { save() }, enabled = canSave && !busy, colors = buttonColors) { Text("Save") }
            }
        }
    }
}

/** One scanned row: ticked to be saved, with its name editable and what else was read. */
@Composable
private fun ScanRow(
    firstName: String,
    lastName: String,
    details: String,
    included: Boolean,
    onIncluded: (Boolean) -> Unit,
    onName: (String, String) -> Unit,
) {
    // Renders one reviewable row. The checkbox reports through onIncluded, and each name field
    // reports both names through onName, so the caller can copy both at once.
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
    Row(
        Modifier.fillMaxWidth().background(ThresholdColors.vcBgCard, RoundedCornerShape(12.dp)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = included,
            onCheckedChange = onIncluded,
            modifier = Modifier.semantics { contentDescription = "Include $firstName $lastName" },
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(firstName, { onName(it, lastName) }, singleLine = true, colors = fieldColors, modifier = Modifier.weight(1f))
                OutlinedTextField(lastName, { onName(firstName, it) }, singleLine = true, colors = fieldColors, modifier = Modifier.weight(1f))
            }
            // The details text is hidden when every detail was null, since joining an all-null
            // list gives an empty string.
            if (details.isNotEmpty()) Text(details, color = ThresholdColors.vcSlate, fontSize = 13.sp)
        }
    }
}
