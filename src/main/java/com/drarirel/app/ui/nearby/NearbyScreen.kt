package com.drarirel.app.ui.nearby

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.SurveyQuestionConfig
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.ui.shared.MapPin
import com.drarirel.app.ui.shared.SurveyQuestionsView
import com.drarirel.app.ui.shared.TargetStarView
import com.drarirel.app.ui.theme.ThresholdColors

/**
 * Voters near an address, a ZIP or the user's position, as a list or on the map: filters, load
 * more, call or text a voter, and log outreach on a row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NearbyScreen(
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    voterRows: List<NearbyVoterRowModel>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    viewMode: NearbyViewMode,
    onViewModeChange: (NearbyViewMode) -> Unit,
    filterMode: NearbyFilterMode,
    onFilterModeChange: (NearbyFilterMode) -> Unit,
    selectedVoter: NearbyVoterRowModel?,
    onSelectVoter: (NearbyVoterRowModel?) -> Unit,
    hasMore: Boolean,
    error: String?,
    searchInfo: String,
    centerLat: Double?,
    centerLng: Double?,
    userLat: Double?,
    userLng: Double?,
    onSearchMap: () -> Unit,
    onLoadMore: () -> Unit,
    onFindMyLocation: () -> Unit,
    onOpenVoter: (SafeVoterRecord) -> Unit,
    onCall: (SafeVoterRecord) -> Unit,
    onText: (SafeVoterRecord) -> Unit,
    onSaveOutreach: (SafeVoterRecord, OutreachMethod?, ContactOutcome?, String?, VolunteerInterest?, Map<String, String>?, String?, Boolean, ((Boolean) -> Unit)?) -> Unit,
    onSelectCanvassOutcome: (NearbyVoterRowModel) -> Unit,
    surveyQuestionConfigs: List<SurveyQuestionConfig>,
    aiEnabled: Boolean,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchText,
                onValueChange = onSearchTextChange,
                placeholder = { Text("Address or ZIP", color = ThresholdColors.vcSlate) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = onSearchMap, enabled = searchText.isNotBlank() && !isLoading) { Text("Search") }
            IconButton(onClick = onFindMyLocation) {
                Icon(Icons.Default.MyLocation, contentDescription = "Near me", tint = Color.White)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            NearbyViewMode.entries.forEach { mode ->
                FilterChip(selected = viewMode == mode, onClick = { onViewModeChange(mode) }, label = { Text(mode.label) })
            }
            Spacer(Modifier.width(8.dp))
            NearbyFilterMode.entries.forEach { mode ->
                FilterChip(selected = filterMode == mode, onClick = { onFilterModeChange(mode) }, label = { Text(mode.label) })
            }
        }
        if (searchInfo.isNotBlank()) Text(searchInfo, color = ThresholdColors.vcSlate, fontSize = 12.sp)
        error?.let { Text(it, color = ThresholdColors.vcCoral, fontSize = 13.sp) }
        if (isLoading) CircularProgressIndicator(Modifier.padding(8.dp).size(24.dp), color = ThresholdColors.vcPurpleLight)

        when (viewMode) {
            NearbyViewMode.LIST -> LazyColumn(Modifier.weight(1f)) {
                items(voterRows, key = { it.voter.id }) { row ->
                    NearbyVoterRow(row, aiEnabled, surveyQuestionConfigs, onOpenVoter, onCall, onText, onSaveOutreach, onSelectCanvassOutcome)
                }
                if (hasMore) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            if (isLoadingMore) CircularProgressIndicator(Modifier.size(24.dp))
                            else TextButton(onClick = onLoadMore) { Text("Load more", color = ThresholdColors.vcPurpleLight) }
                        }
                    }
                }
            }
            NearbyViewMode.MAP -> Column(Modifier.weight(1f)) {
                NearbyMapView(voterRows, selectedVoter, onSelectVoter, centerLat, centerLng, userLat, userLng, Modifier.weight(1f))
                selectedVoter?.let { row ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(12.dp)).background(ThresholdColors.vcBgCard).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(row.voter.fullName, color = Color.White, fontWeight = FontWeight.SemiBold)
                            Text(row.voter.residentialAddress, color = ThresholdColors.vcSlate, fontSize = 12.sp)
                        }
                        TextButton(onClick = { onOpenVoter(row.voter) }) { Text("Open", color = ThresholdColors.vcPurpleLight) }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NearbyVoterRow(
    row: NearbyVoterRowModel,
    aiEnabled: Boolean,
    surveyQuestions: List<SurveyQuestionConfig>,
    onOpenVoter: (SafeVoterRecord) -> Unit,
    onCall: (SafeVoterRecord) -> Unit,
    onText: (SafeVoterRecord) -> Unit,
    onSaveOutreach: (SafeVoterRecord, OutreachMethod?, ContactOutcome?, String?, VolunteerInterest?, Map<String, String>?, String?, Boolean, ((Boolean) -> Unit)?) -> Unit,
    onSelectCanvassOutcome: (NearbyVoterRowModel) -> Unit,
) {
    val voter = row.voter
    var logging by remember(voter.id) { mutableStateOf(false) }
    val draft = remember(voter.id, row.outreach) { NearbyOutreachDraft.fromRecord(row.outreach) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { onOpenVoter(voter) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(voter.fullName, color = Color.White, fontWeight = FontWeight.SemiBold)
                    if (aiEnabled) TargetStarView(isTarget = voter.isTarget == true)
                    if (voter.partyAffiliation.isNotBlank()) {
                        Text(voter.partyAffiliation, color = ThresholdColors.partyColor(voter.partyAffiliation), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Text(voter.residentialAddress, color = ThresholdColors.vcSlate, fontSize = 12.sp)
            }
            if (row.rowState == NearbyRowState.PREPARING) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            row.dispositionOutcome?.let { outcome ->
                Text(
                    outcome.displayName,
                    color = ThresholdColors.vcTeal,
                    fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onSelectCanvassOutcome(row) }.padding(6.dp),
                )
            }
            IconButton(onClick = { onCall(voter) }) { Icon(Icons.Default.Call, contentDescription = "Call ${voter.fullName}", tint = Color.White) }
            IconButton(onClick = { onText(voter) }) { Icon(Icons.Default.Sms, contentDescription = "Text ${voter.fullName}", tint = Color.White) }
            TextButton(
                onClick = { logging = !logging; if (logging) draft.beginSession() },
                modifier = Modifier.semantics { contentDescription = "Log outreach for ${voter.fullName}" },
            ) {
                Text(if (logging) "Close" else "Log", color = ThresholdColors.vcPurpleLight)
            }
        }
        if (logging) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThresholdColors.vcBgCard).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutreachMethod.entries.forEach { m ->
                        FilterChip(selected = draft.outreachMethod == m, onClick = { draft.outreachMethod = m }, label = { Text(m.displayName) })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ContactOutcome.entries.forEach { o ->
                        FilterChip(selected = draft.contactOutcome == o, onClick = { draft.contactOutcome = o }, label = { Text(o.displayName) })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    VolunteerInterest.entries.forEach { v ->
                        FilterChip(selected = draft.volunteerInterest == v, onClick = { draft.volunteerInterest = v }, label = { Text("Volunteer: ${v.displayName}") })
                    }
                }
                if (surveyQuestions.isNotEmpty()) {
                    SurveyQuestionsView(surveyQuestions, draft.surveyResponses, { id, value ->
                        draft.surveyResponses = if (value != null) draft.surveyResponses + (id to value) else draft.surveyResponses - id
                    })
                }
                OutlinedTextField(
                    value = draft.notes,
                    onValueChange = { draft.notes = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
                )
                Button(onClick = {
                    // The first save of a session starts a new survey version; later ones amend it.
                    onSaveOutreach(
                        voter, draft.outreachMethod, draft.contactOutcome, draft.notes.ifBlank { null }, draft.volunteerInterest,
                        draft.surveyResponses.takeIf { it.isNotEmpty() }, null, draft.onSaveDispatched(),
                    ) { saved -> if (saved) logging = false }
                }) { Text("Save outreach") }
            }
        }
    }
}

/**
 * Stands in for the Google map, which can't draw here (no Play services, no tiles): a plain canvas
 * that places each voter's pin by coordinate around the search centre, in party colours, with the
 * user's dot and a legend. Tapping a pin selects that voter.
 */
@Composable
private fun NearbyMapView(
    rows: List<NearbyVoterRowModel>,
    selected: NearbyVoterRowModel?,
    onSelect: (NearbyVoterRowModel?) -> Unit,
    centerLat: Double?,
    centerLng: Double?,
    userLat: Double?,
    userLng: Double?,
    modifier: Modifier = Modifier,
) {
    val placed = rows.filter { it.voter.lat != null && it.voter.lng != null }
    val lat0 = centerLat ?: placed.firstOrNull()?.voter?.lat ?: userLat ?: 0.0
    val lng0 = centerLng ?: placed.firstOrNull()?.voter?.lng ?: userLng ?: 0.0
    // The farthest point from the centre sets the scale, so every pin fits with a margin.
    val span = (placed.flatMap { listOf(kotlin.math.abs(it.voter.lat!! - lat0), kotlin.math.abs(it.voter.lng!! - lng0)) } +
        listOfNotNull(userLat?.let { kotlin.math.abs(it - lat0) }, userLng?.let { kotlin.math.abs(it - lng0) }))
        .maxOrNull()?.takeIf { it > 0 } ?: 0.005
    Column(modifier) {
        BoxWithConstraints(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp)).background(ThresholdColors.canvassMapBase)
                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp)),
        ) {
            val density = LocalDensity.current
            val w = with(density) { maxWidth.toPx() }
            val h = with(density) { maxHeight.toPx() }
            val scale = (minOf(w, h) / 2f) * 0.85f / span.toFloat()
            fun project(lat: Double, lng: Double) = Offset(w / 2f + ((lng - lng0) * scale).toFloat(), h / 2f - ((lat - lat0) * scale).toFloat())
            Canvas(Modifier.fillMaxSize()) {
                for (i in 1..3) drawCircle(Color.White.copy(alpha = 0.06f), radius = size.minDimension * i / 7f, style = androidx.compose.ui.graphics.drawscope.Stroke(1f))
                if (userLat != null && userLng != null) {
                    val p = project(userLat, userLng)
                    drawCircle(Color.White, 10f, p)
                    drawCircle(ThresholdColors.partyDem, 7f, p)
                }
            }
            placed.forEach { row ->
                MapPin(
                    project(row.voter.lat!!, row.voter.lng!!),
                    ThresholdColors.partyColor(row.voter.partyAffiliation),
                    highlighted = selected?.voter?.id == row.voter.id,
                    description = "Pin ${row.voter.fullName}",
                    onClick = { onSelect(row) },
                )
            }
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(
                NearbyPartyLegendItem("Dem", ThresholdColors.partyDem),
                NearbyPartyLegendItem("Rep", ThresholdColors.partyRep),
                NearbyPartyLegendItem("Ind", ThresholdColors.partyInd),
                NearbyPartyLegendItem("Other", ThresholdColors.vcSlate),
            ).forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(item.color))
                    Spacer(Modifier.width(4.dp))
                    Text(item.label, color = ThresholdColors.vcSlate, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}
