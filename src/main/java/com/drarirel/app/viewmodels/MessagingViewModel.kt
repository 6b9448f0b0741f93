/*
 * Holds the Compose-observable state of a team messaging screen: channels, the open channel, its
 * loaded messages, teammates, and loading, sending and error flags, all writable only from inside
 * this class. Each action launches a coroutine in viewModelScope that calls the repository and
 * assigns the result to state. Failures become a user-facing error string or are dropped silently.
 * The message list is treated as oldest first: older pages are prepended, while sent and incoming
 * messages are appended once per id. Sends first pass a per-channel sliding-window limit.
 */
package com.drarirel.app.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarirel.app.models.MessagingChannel
import com.drarirel.app.models.TeamMessage
import com.drarirel.app.models.Teammate
import com.drarirel.app.services.repositories.MessagingRepository
import kotlinx.coroutines.launch

class MessagingViewModel : ViewModel() {

    private val repository = MessagingRepository()

    var channels by mutableStateOf<List<MessagingChannel>>(emptyList())
        private set
    var activeChannel by mutableStateOf<MessagingChannel?>(null)
        private set
    var messages by mutableStateOf<List<TeamMessage>>(emptyList())
        private set
    var hasMore by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var teammates by mutableStateOf<List<Teammate>>(emptyList())
        private set

    /**
     * Recomputed from channels on every read, so these views need no state of their own; a channel
     * with several flags set appears in each matching list.
     */
    val teamChannels: List<MessagingChannel> get() = channels.filter { it.isTeam }
    val broadcastChannels: List<MessagingChannel> get() = channels.filter { it.isBroadcast }
    val dmChannels: List<MessagingChannel> get() = channels.filter { it.isDirect }
    /**
     * A null unreadCount counts as zero.
     */
    val totalUnread: Int get() = channels.sumOf { it.unreadCount ?: 0 }

    fun loadChannels() {
        viewModelScope.launch {
            isLoading = true
            // Clearing first keeps an error from an earlier action from lingering after a
            // successful reload.
            error = null
            try {
                channels = repository.fetchChannels()
            } catch (e: Exception) {
                error = "Failed to load channels"
            }
            // Reset on both success and failure; loadMessages shares this flag, so whichever
            // finishes first clears it.
            isLoading = false
        }
    }

    fun loadChannel(channelId: String) {
        viewModelScope.launch {
            try {
                // On failure activeChannel keeps its previous value.
                activeChannel = repository.fetchChannelDetail(channelId)
            } catch (e: Exception) {
                error = "Failed to load channel"
            }
        }
    }

    fun loadMessages(channelId: String) {
        viewModelScope.launch {
            isLoading = true
            try {
                // The first page is requested without a cursor; more says whether older messages
                // remain.
                val (msgs, more) = repository.fetchMessages(channelId)
                messages = msgs
                hasMore = more
                // A failed read marker does not count as a load failure.
                try {
                    repository.markRead(channelId)
                } catch (_: Exception) {}
            } catch (e: Exception) {
                error = "Failed to load messages"
            }
            isLoading = false
        }
    }

    fun loadOlderMessages(channelId: String) {
        viewModelScope.launch {
            // Nothing is fetched until a first page has been loaded and reported more.
            if (!hasMore) return@launch
            val oldest = messages.firstOrNull() ?: return@launch
            try {
                // The oldest loaded message's createdAt is the paging cursor.
                val (olderMsgs, more) = repository.fetchMessages(channelId, oldest.createdAt)
                messages = olderMsgs + messages
                hasMore = more
            } catch (_: Exception) {}
        }
    }

    fun sendMessage(channelId: String, content: String) {
        // Whitespace-only content is ignored without any error; the trimmed text is what is sent.
        val trimmed = content.trim()
        if (trimmed.isEmpty()) return
        // Per-channel rate limit on outgoing messages.
        if (!recordSendIfWithinLimit(channelId)) {
            error = "Slow down — you can send up to $RATE_LIMIT_MAX_MESSAGES messages per minute."
            return
        }

        viewModelScope.launch {
            isSending = true
            try {
                val msg = repository.sendMessage(channelId, trimmed)
                // Dedup: don't append a message whose id is already in the list.
                if (messages.none { it.id == msg.id }) {
                    messages = messages + msg
                }
            } catch (e: Exception) {
                error = "Failed to send message"
            }
            isSending = false
        }
    }

    /**
     * Send times per channel, oldest at the front.
     */
    private val sendTimestamps = mutableMapOf<String, ArrayDeque<Long>>()
    private fun recordSendIfWithinLimit(channelId: String): Boolean {
        val now = System.currentTimeMillis()
        val history = sendTimestamps.getOrPut(channelId) { ArrayDeque() }
        // For example, with sends at 0s, 10s, 20s and 30s, a send at 45s is refused because four
        // remain. At 61s the 0s entry is dropped, leaving three, so that send goes through. An
        // entry exactly 60000 ms old is kept.
        while (history.isNotEmpty() && now - history.first() > RATE_LIMIT_WINDOW_MS) {
            history.removeFirst()
        }
        if (history.size >= RATE_LIMIT_MAX_MESSAGES) return false
        // Only accepted sends are recorded, so refused attempts do not extend the wait.
        history.addLast(now)
        return true
    }

    fun createChannel(name: String, description: String?, memberIds: List<String>, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val channelId = repository.createChannel(name, description, memberIds)
                // loadChannels starts its own coroutine, so onResult runs before the refreshed
                // list arrives.
                loadChannels()
                onResult(channelId)
            } catch (e: Exception) {
                error = "Failed to create channel"
                onResult(null)
            }
        }
    }

    fun startDM(userId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val channelId = repository.startDM(userId)
                loadChannels()
                onResult(channelId)
            } catch (e: Exception) {
                error = "Failed to start conversation"
                onResult(null)
            }
        }
    }

    fun loadTeammates() {
        viewModelScope.launch {
            try {
                teammates = repository.fetchTeammates()
            } catch (_: Exception) {}
        }
    }

    /**
     * Runs synchronously; coroutines already in flight are not cancelled and can still write their
     * results afterwards.
     */
    fun clearForCampaignSwitch() {
        channels = emptyList()
        activeChannel = null
        messages = emptyList()
        teammates = emptyList()
        hasMore = false
        isLoading = false
        isSending = false
        error = null
    }

    /**
     * Uses the same id check as sendMessage, so an echo of a sent message is not added twice.
     */
    fun addIncomingMessage(message: TeamMessage) {
        if (messages.none { it.id == message.id }) {
            messages = messages + message
        }
    }

    companion object {
        /** Max sends per channel inside [RATE_LIMIT_WINDOW_MS]. */
        private const val RATE_LIMIT_MAX_MESSAGES = 4
        /**
         * The window is measured against System.currentTimeMillis.
         */
        private const val RATE_LIMIT_WINDOW_MS = 60_000L
    }
}
