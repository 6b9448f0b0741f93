/*
 * Holds the Compose-observed state of a Smart Turf walk session and drives it through
 * SmartTurfRepository and SmartTurfSseClient. Construction restores a reconciled cached session
 * and starts an offline-queue sync, while checkin creates a live session and only then starts the
 * 30-second keep-alive loop and the event stream. Stream events either patch the stop list locally
 * or call refreshSession to re-fetch it. recordKnock updates the UI at once and writes queue
 * entries before and after the server call. updateLocation feeds proximity detection and retries a
 * check-in that failed while no location was known.
 */
package com.drarirel.app.viewmodels

import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.drarirel.app.models.SmartTurfEvent
import com.drarirel.app.models.SmartTurfStop
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.SmartTurfSseClient
import com.drarirel.app.services.api.SmartTurfStreamEvent
import com.drarirel.app.services.repositories.PendingStateStore
import com.drarirel.app.services.repositories.SmartTurfRepository
import com.drarirel.app.util.MobileLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Manages Smart Turf walk state.
 * - Event list loading
 * - Check-in with GPS
 * - Assignment loading
 * - Offline queue + sync
 * - SSE via SmartTurfSseClient
 * - Proximity detection
 * - Keep-alive timer
 */
class SmartTurfViewModel : ViewModel() {

    // ── Published state ──
    var events by mutableStateOf<List<SmartTurfEvent>>(emptyList())
        private set
    /**
     * A non-null sessionId marks a live session: the keep-alive loop stops once it is null, and
     * updateLocation retries check-in only while it is null.
     */
    var sessionId by mutableStateOf<String?>(null)
        private set
    var eventId by mutableStateOf<String?>(null)
        private set
    var stops by mutableStateOf<List<SmartTurfStop>>(emptyList())
        private set
    var clusterId by mutableStateOf<String?>(null)
        private set
    /**
     * Check-in stores 1 when the server sends no version.
     */
    var clusterVersion by mutableIntStateOf(0)
        private set
    var completedCount by mutableIntStateOf(0)
        private set
    /**
     * Check-in takes the server doorCount, or the number of assigned voters if it is absent.
     * DoorsRemoved recomputes it as the count of voters left across all stops.
     */
    var doorCount by mutableIntStateOf(0)
        private set
    /**
     * The setter is public, and checkin and recordKnock each read it once when they are called.
     */
    var userLocation by mutableStateOf<LatLng?>(null)

    // Proximity
    private var closestStopId: String? = null

    /**
     * loadEvents and checkin set this to true and clear it after both success and failure.
     * Overlapping calls can therefore clear it while another call is still running.
     */
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * updateProximity sets this only when a different incomplete stop becomes the nearest one
     * within 15 m. Nothing in this class resets it.
     */
    var scrollToStopId by mutableStateOf<String?>(null)

    // Banner for SSE reassignment
    var reassignedBanner by mutableStateOf<String?>(null)

    // ── Private state ──
    private val repository = SmartTurfRepository()
    private val sseClient = SmartTurfSseClient(ApiClient)
    private var sseJob: Job? = null
    private var keepAliveJob: Job? = null
    /**
     * Set by checkin and by the cache restore, and read when updateLocation retries a check-in.
     */
    private var pendingEventId: String? = null // saved for retry after location arrives
    private var needsLocationRetry = false

    // Proximity thresholds
    companion object {
        private const val TAG = "SmartTurfVM"
        /**
         * Distances are in metres from Location.distanceBetween, and the gap between the two
         * values gives hysteresis. For example, a nearest stop at 20 m keeps the current closest
         * stop, while one at 31 m clears it.
         */
        private const val PROXIMITY_ENTER = 15f
        private const val PROXIMITY_EXIT = 30f
    }

    /**
     * The restored session gets state only. Keep-alive and the stream are started by checkin
     * alone.
     */
    init {
        // Load cached session on startup
        val cached = repository.loadReconciledCachedSession()
        if (cached != null) {
            sessionId = cached.sessionId
            eventId = cached.eventId
            pendingEventId = cached.eventId
            stops = cached.assignedStops
            clusterId = cached.clusterId
            clusterVersion = cached.clusterVersion
            completedCount = cached.completedCount
            doorCount = cached.doorCount
        }
        // Sync queue on startup
        viewModelScope.launch {
            // Runs once for each view model instance, on the IO dispatcher.
            withContext(Dispatchers.IO) { repository.syncOfflineQueue() }
        }
    }

    // ── Load available events ──
    fun loadEvents() {
        isLoading = true
        error = null
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.fetchAvailableEvents()
                }
                // Events with zero clusters are dropped, so an event with totalClusters 0 is never
                // listed.
                events = response.events.filter { it.totalClusters > 0 }
            } catch (e: Exception) {
                error = e.message ?: "Failed to load events"
                MobileLog.e(
                    TAG,
                    "smart_turf_load_events_failed",
                    mapOf("failure_category" to "load_events_failed", "error_code" to MobileLog.errorCode(e)),
                    e
                )
            }
            isLoading = false
        }
    }

    // ── Check in ──
    fun checkin(eventId: String) {
        isLoading = true
        error = null
        this.eventId = eventId
        pendingEventId = eventId
        // The location is captured before launching, so a fix that arrives mid-request does not
        // change this request. Null sends null coordinates.
        val loc = userLocation
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.checkin(eventId, loc?.latitude, loc?.longitude)
                }
                // State is published before the jobs start because startSSE returns at once if
                // sessionId is null, and the keep-alive loop ends when sessionId is null.
                needsLocationRetry = false
                sessionId = response.sessionId
                stops = response.assignedStops
                clusterId = response.clusterId
                clusterVersion = response.clusterVersion ?: 1
                doorCount = response.doorCount ?: response.assignedVoters.size
                completedCount = response.completedCount
                startKeepAlive()
                startSSE()
            } catch (e: Exception) {
                // If check-in failed without a location, flag for retry when GPS arrives
                if (loc == null) {
                    // Retried from updateLocation. Because the retry then has a location, it will
                    // not set this flag again.
                    needsLocationRetry = true
                }
                error = e.message ?: "Check-in failed"
                MobileLog.e(
                    TAG,
                    "smart_turf_checkin_failed",
                    mapOf(
                        "failure_category" to "checkin_failed",
                        "has_location" to (loc != null),
                        "error_code" to MobileLog.errorCode(e)
                    ),
                    e
                )
            }
            isLoading = false
        }
    }

    // ── Refresh session (fetch latest from server) ──
    fun refreshSession() {
        // Without a session, nothing is fetched.
        val sid = sessionId ?: return
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { repository.fetchSession(sid) }
                val refreshed = withContext(Dispatchers.IO) {
                    // The fetched session goes through reconcileFetchedSession before it is
                    // published. Only stops, version and counts are updated; sessionId and
                    // clusterId stay as they are.
                    repository.reconcileFetchedSession(response)
                }
                stops = refreshed.assignedStops
                clusterVersion = refreshed.clusterVersion
                completedCount = refreshed.completedCount
                doorCount = refreshed.doorCount
                repository.cacheSession(refreshed)
            } catch (_: Exception) {
                // Silent refresh failure
            }
        }
    }

    // ── Record a knock outcome ──
    fun recordKnock(voterId: String, outcome: String) {
        // With no eventId, the knock is ignored entirely, with no local change and no queue entry.
        val eid = eventId ?: return
        // Optimistic local update
        stops = stops.map { stop ->
            stop.copy(voters = stop.voters.map { voter ->
                if (voter.voterId == voterId) voter.copy(status = outcome) else voter
            })
        }
        // Recomputed from every voter across all stops rather than incremented, so recording the
        // same voter twice does not count twice.
        completedCount = stops.flatMap { it.voters }.count { !it.isPending }

        // Queue locally first, then send to the server
        val userLoc = userLocation
        val lat: Double? = userLoc?.latitude
        val lng: Double? = userLoc?.longitude
        // One key and one pendingId per knock, reused by the server call and all three queue
        // writes, so every write describes the same knock.
        val key = UUID.randomUUID().toString()
        val pendingId = UUID.randomUUID().toString()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Queued as PENDING before the network call, so the knock is persisted even if the
                // request never completes.
                repository.enqueueOfflineKnock(
                    SmartTurfRepository.OfflineKnock(
                        eid,
                        voterId,
                        outcome,
                        key,
                        lat,
                        lng,
                        pendingId = pendingId,
                        queueStatus = PendingStateStore.SyncStatus.PENDING
                    )
                )
                try {
                    repository.recordKnock(eid, voterId, outcome, key, lat, lng)
                    MobileLog.i(
                        TAG,
                        "smart_turf_record_knock_accepted",
                        mapOf(
                            "queue_status" to "awaiting_confirmation",
                            "has_location" to (lat != null || lng != null)
                        )
                    )
                    // On success the entry is rewritten as AWAITING_CONFIRMATION with the same
                    // identifiers.
                    repository.enqueueOfflineKnock(
                        SmartTurfRepository.OfflineKnock(
                            eid,
                            voterId,
                            outcome,
                            key,
                            lat,
                            lng,
                            pendingId = pendingId,
                            queueStatus = PendingStateStore.SyncStatus.AWAITING_CONFIRMATION
                        )
                    )
                } catch (e: Exception) {
                    // Queue for offline sync when server is unavailable.
                    MobileLog.e(
                        TAG,
                        "smart_turf_record_knock_failed",
                        mapOf(
                            "failure_category" to "record_knock_failed",
                            "queue_status" to "failed_retry",
                            "error_code" to MobileLog.errorCode(e)
                        ),
                        e
                    )
                    // On failure the same entry is rewritten as FAILED_RETRY. The optimistic UI
                    // change is kept.
                    repository.enqueueOfflineKnock(
                        SmartTurfRepository.OfflineKnock(
                            eid,
                            voterId,
                            outcome,
                            key,
                            lat,
                            lng,
                            pendingId = pendingId,
                            queueStatus = PendingStateStore.SyncStatus.FAILED_RETRY
                        )
                    )
                }
            }
        }
    }

    // ── Keep-alive timer (30s) ──
    private fun startKeepAlive() {
        // Cancelling the previous loop keeps at most one keep-alive loop running per view model.
        keepAliveJob?.cancel()
        keepAliveJob = viewModelScope.launch {
            while (true) {
                // The first ping comes 30 seconds after start, not immediately.
                delay(30_000L)
                val sid = sessionId ?: break
                try {
                    withContext(Dispatchers.IO) { repository.keepAlive(sid) }
                } catch (_: Exception) {
                    // Silent failure — will retry next tick
                }
            }
        }
    }

    fun stopKeepAlive() {
        keepAliveJob?.cancel()
        keepAliveJob = null
    }

    // ── SSE stream ──
    private fun startSSE() {
        // Without a session there is nothing to subscribe to, and any existing stream is left
        // running.
        val sid = sessionId ?: return
        sseJob?.cancel()
        sseJob = viewModelScope.launch {
            // Collection runs in viewModelScope, so events are handled on the main dispatcher and
            // the stream ends when the view model is cleared or stopSSE is called.
            sseClient.stream(sid).collect { event ->
                handleSseEvent(event)
            }
        }
    }

    fun stopSSE() {
        sseJob?.cancel()
        sseJob = null
    }

    /**
     * Internal, so other code in the module can feed events in directly.
     */
    internal fun handleSseEvent(event: SmartTurfStreamEvent) {
        when (event) {
            is SmartTurfStreamEvent.Connected -> { /* no-op */ }
            is SmartTurfStreamEvent.AssignmentUpdated -> {
                refreshSession()
            }
            is SmartTurfStreamEvent.DoorsAdded -> {
                refreshSession()
            }
            is SmartTurfStreamEvent.DoorsRemoved -> {
                // Voters are removed from every stop, stops left empty are dropped, and the counts
                // are recomputed before a full refresh. For example, a stop with voters A and B
                // and a removal of [A, B] disappears from the list.
                val removed = event.voterIds.toSet()
                stops = stops.map { stop ->
                    stop.copy(voters = stop.voters.filter { it.voterId !in removed })
                }
                stops = stops.filter { it.voters.isNotEmpty() }
                doorCount = stops.flatMap { it.voters }.size
                completedCount = stops.flatMap { it.voters }.count { !it.isPending }
                refreshSession()
            }
            is SmartTurfStreamEvent.Reassigned -> {
                // Reassignment drops the session locally, and its cached copy, without calling the
                // server. sessionId is cleared last, after the jobs are stopped, and a new check-in
                // is needed to continue.
                reassignedBanner = event.reason ?: "Your turf was reassigned. Tap to refresh."
                stopSSE()
                stopKeepAlive()
                repository.clearCachedSession()
                stops = emptyList()
                clusterId = null
                doorCount = 0
                completedCount = 0
                sessionId = null
            }
            is SmartTurfStreamEvent.Finished -> {
                // The stream has already ended, so the reference is only cleared, with nothing to
                // cancel.
                sseJob = null
            }
        }
    }

    // ── Location update for proximity detection ──
    fun updateLocation(location: LatLng) {
        userLocation = location
        updateProximity(location)

        // Auto-retry check-in if it failed without a location
        if (needsLocationRetry && sessionId == null) {
            // Returning here skips only the retry, because proximity has already been updated.
            val eid = pendingEventId ?: return
            needsLocationRetry = false
            checkin(eid)
        }
    }

    private fun updateProximity(userLoc: LatLng) {
        var nearestStop: SmartTurfStop? = null
        var nearestDistance = Float.MAX_VALUE

        for (stop in stops) {
            // Completed stops never count as nearest, so the scroll target moves on once a stop is
            // done.
            if (stop.isComplete()) continue
            val dist = distanceBetween(userLoc, stop.coordinate)
            if (dist < nearestDistance) {
                nearestDistance = dist
                nearestStop = stop
            }
        }

        // With no incomplete stops, nearestDistance stays at Float.MAX_VALUE, so the exit branch
        // clears the closest stop.
        if (nearestDistance <= PROXIMITY_ENTER && nearestStop != null) {
            if (closestStopId != nearestStop.stopId) {
                closestStopId = nearestStop.stopId
                scrollToStopId = nearestStop.stopId
            }
        } else if (nearestDistance > PROXIMITY_EXIT) {
            closestStopId = null
        }
    }

    /**
     * Returns the distance in metres that Location.distanceBetween writes into the first array
     * slot.
     */
    private fun distanceBetween(a: LatLng, b: LatLng): Float {
        val results = FloatArray(1)
        Location.distanceBetween(
            a.latitude, a.longitude, b.latitude, b.longitude, results
        )
        return results[0]
    }
}
