package com.drarirel.app.ui.smartturf

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarirel.app.models.SmartTurfEvent
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.SmartTurfViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The campaign's Smart Turf events with doors to walk; picking one that has doors free (or the
 * volunteer's own walk in progress) opens its walk.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmartTurfEventsScreen(onEventSelected: (String) -> Unit, onBack: () -> Unit) {
    val viewModel = viewModel<SmartTurfViewModel>()
    LaunchedEffect(Unit) { viewModel.loadEvents() }

    Scaffold(
        containerColor = ThresholdColors.vcBg,
        topBar = {
            TopAppBar(
                title = { Text("Smart Turf", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThresholdColors.vcBg),
            )
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            val error = viewModel.error
            when {
                viewModel.isLoading && viewModel.events.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = ThresholdColors.vcPurple)
                error != null && viewModel.events.isEmpty() -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error, color = ThresholdColors.vcCoral)
                    TextButton(onClick = { viewModel.loadEvents() }) { Text("Retry") }
                }
                viewModel.events.isEmpty() -> Text(
                    "No Smart Turf events have doors to walk right now.",
                    color = ThresholdColors.vcSlate,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(viewModel.events, key = { it.id }) { event ->
                        SmartTurfEventCard(event, onClick = { onEventSelected(event.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun SmartTurfEventCard(event: SmartTurfEvent, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ThresholdColors.vcBgCard, RoundedCornerShape(12.dp))
            .clickable(enabled = event.hasAvailability, onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(event.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        event.startTime?.let { start ->
            val shown = runCatching {
                DateTimeFormatter.ofPattern("EEE, MMM d · h:mm a").format(Instant.parse(start).atZone(ZoneId.systemDefault()))
            }.getOrDefault(start)
            Text(shown, color = ThresholdColors.vcSlate, fontSize = 14.sp)
        }
        event.locationDisplay?.let { Text(it, color = ThresholdColors.vcSlate, fontSize = 14.sp) }
        Text(
            "${event.availableDoors} of ${event.totalDoors} doors available",
            color = if (event.hasAvailability) ThresholdColors.vcTeal else ThresholdColors.vcSlate,
            fontSize = 14.sp,
        )
        event.activeSession?.let {
            Text("You're checked in · ${it.completedCount} done", color = ThresholdColors.vcGold, fontSize = 14.sp)
        }
    }
}
