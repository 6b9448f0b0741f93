package com.drarirel.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.models.ChatMessage
import com.drarirel.app.models.toStatusPill
import com.drarirel.app.ui.shared.KeyboardAwareBottomBar
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.ChatViewModel

/**
 * The Coach tab: the chat with the AI coach, its quick actions and the input. The history is
 * loaded on the first show unless a load or the greeting is already under way.
 */
@Composable
fun CoachScreen(chatVM: ChatViewModel) {
    // Runs once when the screen enters composition. The guards skip the load when messages are
    // already shown, a reply is streaming, or a load is under way.
    LaunchedEffect(Unit) {
        if (chatVM.messages.isEmpty() && !chatVM.isStreaming && !chatVM.isLoadingHistory) chatVM.loadHistory()
    }
    val listState = rememberLazyListState()
    // Follows the reply as it streams in.
    val lastLength = chatVM.messages.lastOrNull()?.content?.length
    // Keyed on the message count and the last message's length, so each streamed chunk scrolls
    // again. scrollToItem jumps without animation.
    LaunchedEffect(chatVM.messages.size, lastLength) {
        if (chatVM.messages.isNotEmpty()) listState.scrollToItem(chatVM.messages.lastIndex)
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The spinner shows only while the history loads into an empty list; the list is still
            // drawn over it.
            if (chatVM.isLoadingHistory && chatVM.messages.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = ThresholdColors.vcPurple)
            }
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Items are keyed by message id, which must be unique, since LazyColumn rejects
                // duplicate keys. While a reply streams, any message with empty content shows a
                // spinner instead of text.
                items(chatVM.messages, key = { it.id }) { message ->
                    ChatBubble(message, isStreamingPlaceholder = chatVM.isStreaming && message.content.isEmpty())
                }
            }
        }
        chatVM.error?.let {
            Text(
                it,
                color = ThresholdColors.vcCoral,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // The quick actions scroll sideways when they do not fit.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Quick actions are disabled while a reply streams.
            chatVM.quickActions.forEach { action ->
                SuggestionChip(
                    onClick = { chatVM.sendQuickAction(action) },
                    enabled = !chatVM.isStreaming,
                    label = { Text(action) },
                    colors = SuggestionChipDefaults.suggestionChipColors(labelColor = Color.White),
                )
            }
        }
        KeyboardAwareBottomBar(containerColor = ThresholdColors.vcBgCard) {
            TextField(
                value = chatVM.inputText,
                onValueChange = { chatVM.inputText = it },
                placeholder = { Text("Ask your coach…") },
                modifier = Modifier.weight(1f),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = ThresholdColors.vcBg,
                    unfocusedContainerColor = ThresholdColors.vcBg,
                ),
            )
            // Stop replaces Send while a reply streams, so one slot holds the only available
            // action.
            if (chatVM.isStreaming) {
                IconButton(onClick = { chatVM.cancelStreaming() }) {
                    Icon(Icons.Filled.Stop, contentDescription = "Stop", tint = ThresholdColors.vcCoral)
                }
            } else {
                // Send stays disabled for empty or whitespace-only input.
                IconButton(onClick = { chatVM.sendMessage() }, enabled = chatVM.inputText.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color.White)
                }
            }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage, isStreamingPlaceholder: Boolean) {
    // Only the role "user" is aligned right; every other role is drawn as the coach.
    val fromUser = message.role == "user"
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (fromUser) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Bubbles grow up to 300dp wide, then wrap.
        Box(
            Modifier
                .widthIn(max = 300.dp)
                .background(if (fromUser) ThresholdColors.vcPurple else ThresholdColors.vcBgCard, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            if (isStreamingPlaceholder) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(message.content, color = Color.White, fontSize = 15.sp)
            }
        }
        // Status pills and tool chips appear only under coach messages.
        if (!fromUser) {
            AiCoachStatusPillRow(message.statusPills)
            // Tool results that have no pill of their own show as chips.
            message.toolResultItems.filter { item -> message.statusPills.none { it.id == item.id } }.forEach {
                // Tool results are filtered by id so nothing is shown twice.
                ToolResultChip(it.toStatusPill())
            }
        }
    }
}
