/*
 * Holds the state for a door-to-door canvass screen as Compose state: the household list, running
 * stats, device location, the nearest door, list order and short-lived UI messages. Households
 * come from the cache at construction, then from fixed sample rows or a fetch at the current
 * location, merged with local edits stamped in recentWriteTimestamps. A status change runs
 * commitCanvassContactState, then applyLocalStatusUpdate (list, stats and cache change at once),
 * then persistStatusChange (queued as PENDING, then submitted, then marked awaiting confirmation
 * or failed retry). AI status changes wait out a five-second undo window before being queued, and
 * handwriting results either record a status or add a nearby contact.
 */
package com.drarirel.app.viewmodels

import android.graphics.Bitmap
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.drarirel.app.config.AppConstants
import com.drarirel.app.models.CanvassStats
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.models.PendingAction
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.services.repositories.CanvassRepository
import com.drarirel.app.util.HandwritingService
import com.drarirel.app.util.LocationManager
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.NoteDraftStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CanvassViewModel : ViewModel() {
    internal companion object {
        internal const val TAG = "CanvassViewModel"
        internal const val ACCURACY_THRESHOLD = 20f
        /**
         * Entering at 15 m and leaving only beyond 30 m gives a dead band. A door first seen at 12
         * m stays closest while the user drifts to 20 m and is cleared only past 30 m, so the
         * highlight does not flicker at the edge.
         */
        private const val PROXIMITY_ENTER_DISTANCE = 15f
        private const val PROXIMITY_EXIT_DISTANCE = 30f
        /**
         * How long proximityHighlightId stays set after a new closest door is picked.
         */
        private const val PROXIMITY_HIGHLIGHT_MS = 1500L
        /**
         * Time an AI status change can be undone before it is written to the offline queue.
         */
        private const val UNDO_DELAY_MS = 5000L
        /**
         * The LIVE data source's syncLabel text says 30 seconds too, so change that text when this
         * value changes.
         */
        private const val AUTO_REFRESH_INTERVAL_MS = 30_000L
        /**
         * Handed to CanvassLogic.mergeHouseholds together with recentWriteTimestamps, which every
         * local write stamps.
         */
        internal const val RECENT_WRITE_WINDOW_MS = 90_000L
    }

    /**
     * A single repository handles the household cache, the offline knock queue and client mutation
     * metadata for every path in this class.
     */
    internal val repository = CanvassRepository()
    private val locationManager = LocationManager()

    // --- Data state ---
    var households by mutableStateOf<List<Household>>(emptyList())
        private set
    /**
     * Adjusted step by step on each status change, and replaced in full on mock loads, on live
     * loads that return rows, and from the cache at construction.
     */
    var stats by mutableStateOf(CanvassStats.empty)
        private set
    /**
     * Set and cleared only by updateProximity, using the 15 m / 30 m hysteresis.
     */
    var closestHousehold by mutableStateOf<Household?>(null)
        private set

    var userLocation by mutableStateOf<LatLng?>(null)
        /**
         * Starts as null; a live loadHouseholds does nothing but set locationStatusMessage until
         * this holds a value.
         */
        internal set
    var hasPreciseUserLocation by mutableStateOf(false)
        internal set
    var locationDiagnostics by mutableStateOf(LocationManager.LocationDiagnostics())
        internal set
    var locationStatusMessage by mutableStateOf<String?>(null)
        internal set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Set by a failed submit in persistStatusChange together with errorToastRetryable;
     * dismissErrorToast and retryLastPending clear both.
     */
    var errorToast by mutableStateOf<String?>(null)
    var errorToastRetryable by mutableStateOf(false)
    /**
     * The AI change still inside its undo window. Its id is what the delayed commit checks, so
     * replacing or clearing it stops an older commit.
     */
    var pendingAction by mutableStateOf<PendingAction?>(null)
        private set
    var scrollToId by mutableStateOf<String?>(null)
        private set
    /**
     * When true, updateProximity still updates closestHousehold and the highlight but leaves
     * scrollToId alone.
     */
    var suppressAutoScroll by mutableStateOf(false)
    var aiResponseText by mutableStateOf<String?>(null)
    var locationUpdateCount by mutableIntStateOf(0)
        internal set
    var isDrawMode by mutableStateOf(false)
    var handwritingConfirmation by mutableStateOf<String?>(null)
    /**
     * Cleared after PROXIMITY_HIGHLIGHT_MS only if it still names the same household, so a newer
     * highlight is not cut short.
     */
    var proximityHighlightId by mutableStateOf<String?>(null)
        private set
    var selectedHouseholdId by mutableStateOf<String?>(null)
        private set
    /**
     * One household id at a time; clearInlineFlowCollapseRequest clears it only for a matching id.
     */
    var inlineFlowCollapseHouseholdId by mutableStateOf<String?>(null)
        private set
    var listSortMode by mutableStateOf(ListSortMode.NEARBY)
    var nearbyContacts by mutableStateOf<List<PersonEntry>>(emptyList())
        private set
    var isRealWorldCanvass by mutableStateOf(false)
    var lastSyncTime by mutableStateOf<String?>(null)
        private set
    /**
     * Starts from the mock flag; loadHouseholds sets it again on each call that gets past the
     * isLoading guard.
     */
    var householdDataSource by mutableStateOf(
        if (AppConstants.useMockCanvassData()) HouseholdDataSource.SAMPLE else HouseholdDataSource.LIVE
    )
        private set

    /**
     * Ids that moved from UNVISITED to any other status here. The set is kept apart from
     * households, so it survives list replacement by a load.
     */
    private val locallyKnockedDoorIds = mutableSetOf<String>()
    /**
     * OTHER and UNVISITED are left out, so they never count as reached.
     */
    private val contactedStatuses = setOf(CanvassStatus.SUPPORTER, CanvassStatus.UNDECIDED, CanvassStatus.NOT_SUPPORTER)
    /**
     * Takes the larger of the two counts. A reload that returns 3 knocked rows while 5 ids were
     * marked locally reports 5.
     */
    val knockedDoorsCount: Int get() {
        val markedInCurrentListContext = households.count { isKnockedStatus(it.canvassStatus) }
        return maxOf(markedInCurrentListContext, locallyKnockedDoorIds.size)
    }
    private fun isContactedStatus(status: CanvassStatus) = contactedStatuses.contains(status)
    private fun isKnockedStatus(status: CanvassStatus) = status != CanvassStatus.UNVISITED

    /**
     * Adds the id only when going from UNVISITED to knocked, and removes it only when going back.
     * Being a set, marking the same door twice adds it once.
     */
    private fun applyLocalKnockedDoorTransition(
        householdId: String,
        previousStatus: CanvassStatus,
        newStatus: CanvassStatus
    ) {
        val wasKnocked = isKnockedStatus(previousStatus)
        val isKnocked = isKnockedStatus(newStatus)
        if (!wasKnocked && isKnocked) {
            locallyKnockedDoorIds += householdId
        } else if (wasKnocked && !isKnocked) {
            locallyKnockedDoorIds -= householdId
        }
    }

    // --- Sort cache ---
    private var _sortedCacheCount: Int = -1
    /**
     * Holds the ids in sorted order, so a list of the same size with a different door swapped in
     * still misses the cache.
     */
    private var _sortedCacheIdsSignature: List<String> = emptyList()
    /**
     * Where the NEARBY order was last thrown away; invalidateSortIfNeeded measures movement from
     * this point.
     */
    private var _lastSortLocation: LatLng? = null
    private var _sortedCache: List<Household>? = null
    private var _sortedCacheMode: ListSortMode? = null

    /**
     * Applies +1/−1 deltas, with a floor of zero. UNVISITED→SUPPORTER gives reached +1 and knocked
     * +1; SUPPORTER→OTHER gives reached −1 and knocked 0. undoLastAction calls it with the
     * statuses swapped to reverse a change.
     */
    private fun applyingStatusTransition(
        previousStatus: CanvassStatus,
        newStatus: CanvassStatus,
        currentStats: CanvassStats
    ): CanvassStats {
        val wasReached = isContactedStatus(previousStatus)
        val isReached = isContactedStatus(newStatus)
        val reachedDelta = (if (isReached) 1 else 0) - (if (wasReached) 1 else 0)

        val wasKnocked = isKnockedStatus(previousStatus)
        val isKnocked = isKnockedStatus(newStatus)
        val knockedDelta = (if (isKnocked) 1 else 0) - (if (wasKnocked) 1 else 0)

        return currentStats.copy(
            reachedTotal = maxOf(0, currentStats.reachedTotal + reachedDelta),
            knockedToday = maxOf(0, currentStats.knockedToday + knockedDelta)
        )
    }

    private fun householdIdsSignature(): List<String> = households.map { it.id }.sorted()

    /**
     * A cache hit needs the same size, the same mode and the same id set. Moving around does not
     * clear the cache by itself; invalidateSortIfNeeded or invalidateSortCache must drop it.
     */
    fun getSortedHouseholds(): List<Household> {
        val cached = _sortedCache
        if (_sortedCacheCount == households.size &&
            _sortedCacheMode == listSortMode &&
            _sortedCacheIdsSignature == householdIdsSignature() &&
            cached != null
        ) {
            // Keeps the cached order but returns the current objects looked up by id, so a status
            // edit, which copies a household under the same id, shows up without a re-sort.
            val byId = households.associateBy { it.id }
            return cached.mapNotNull { byId[it.id] }
        }
        // On a miss the sort is rebuilt and all four cache keys are stored from the list as it is
        // now.
        val result = when (listSortMode) {
            ListSortMode.NEARBY -> sortedByDistance()
            ListSortMode.ADDRESS -> sortedByAddress()
        }
        _sortedCache = result
        _sortedCacheCount = households.size
        _sortedCacheMode = listSortMode
        _sortedCacheIdsSignature = householdIdsSignature()
        return result
    }

    private fun sortedByDistance(): List<Household> {
        // With no location, NEARBY falls back to the same order as ADDRESS.
        val userLoc = userLocation ?: return sortedByAddressHelper(households)
        return households.sortedWith { lhs, rhs ->
            val ld = distanceBetween(userLoc, LatLng(lhs.lat, lhs.lng))
            val rd = distanceBetween(userLoc, LatLng(rhs.lat, rhs.lng))
            // Distances fall into 5 m bands, and households in the same band count as equidistant
            // and fall back to address order, so GPS jitter of a few metres does not reshuffle
            // doors in the same building. For example, 11.0 m and 14.5 m compare by address,
            // while 12.0 m and 17.5 m compare by distance. Whole bands keep the order transitive,
            // as the sort requires.
            val lb = (ld / 5f).toInt()
            val rb = (rd / 5f).toInt()
            if (lb == rb) {
                compareHouseholdsByAddress(lhs, rhs)
            } else {
                lb.compareTo(rb)
            }
        }
    }

    private fun sortedByAddress(): List<Household> = sortedByAddressHelper(households)

    /**
     * Uses the same key order as sortedByAddressHelper (street, number, apt, last name, first
     * name, id), so doors in one distance band sort exactly as in ADDRESS mode. Keep the two in
     * step when changing either.
     */
    private fun compareHouseholdsByAddress(lhs: Household, rhs: Household): Int {
        compareValuesBy(lhs, rhs, { addressSortStreet(it) }).let { if (it != 0) return it }
        compareValuesBy(lhs, rhs, { addressSortHouseNumber(it) }).let { if (it != 0) return it }
        compareValuesBy(
            lhs,
            rhs,
            { (it.apt ?: "").lowercase() }
        ).let { if (it != 0) return it }
        compareValuesBy(lhs, rhs, { it.lastName.lowercase() }).let { if (it != 0) return it }
        compareValuesBy(lhs, rhs, { it.firstName.lowercase() }).let { if (it != 0) return it }
        return compareValuesBy(lhs, rhs, { it.id })
    }

    /**
     * Sorts by street text first, then by house number as an integer, so "9 Ridge St" comes before
     * "78 Ridge St". The id at the end breaks ties between otherwise equal rows.
     */
    private fun sortedByAddressHelper(list: List<Household>): List<Household> {
        return list.sortedWith(
            compareBy(
                { addressSortStreet(it) },
                { addressSortHouseNumber(it) },
                { (it.apt ?: "").lowercase() },
                { it.lastName.lowercase() },
                { it.firstName.lowercase() },
                { it.id }
            )
        )
    }

    /**
     * Drops the first word, so "78 Ridge St" gives "ridge st". A one-word address is used whole,
     * lowercased.
     */
    private fun addressSortStreet(household: Household): String {
        val parts = household.address.trim().split(Regex("\\s+"), limit = 2)
        return (if (parts.size > 1) parts[1] else household.address).lowercase()
    }

    /**
     * Splits on single spaces without trimming: "78 Ridge St" gives 78, while "78A Ridge St" or a
     * leading space gives 0, so those sort ahead of numbered doors on the same street.
     */
    private fun addressSortHouseNumber(household: Household): Int {
        val streetNumber = household.address.split(" ").firstOrNull()
        return streetNumber?.toIntOrNull() ?: 0
    }

    /**
     * Counts rows whose status allows survey answers. Mock loads and the cache restore use this to
     * seed reachedTotal.
     */
    private fun reachedTotalFor(list: List<Household>): Int = list.count { it.canvassStatus.allowsSurveyAnswers }

    /**
     * Clears the cache and the id signature together, so the next getSortedHouseholds always
     * rebuilds.
     */
    fun invalidateSortCache() { _sortedCache = null; _sortedCacheIdsSignature = emptyList() }

    /**
     * Drops the NEARBY order only after 10 m or more of movement since the last drop. The first
     * call always drops it; after that, a move of 8 m keeps the order and a move of 12 m re-sorts.
     * ADDRESS mode and a missing location return early.
     */
    fun invalidateSortIfNeeded() {
        if (listSortMode != ListSortMode.NEARBY) return
        val current = userLocation ?: return
        val last = _lastSortLocation
        if (last != null && distanceBetween(current, last) <= 10f) return
        _lastSortLocation = current
        _sortedCache = null
    }

    // --- Location ---
    fun startLocationUpdates() {
        MobileLog.i(TAG, "canvass_location_updates_started", mapOf(
            "screen_open" to households.isNotEmpty()
        ))
        // Refreshes the diagnostics first, so the first state collected carries up-to-date failure
        // reasons.
        locationManager.refreshDiagnostics("CanvassViewModel.startLocationUpdates")
        locationManager.startUpdates()
        // Cancels any earlier collector first, so calling start twice leaves one collector, not
        // two writing the same state.
        locationCollectionJob?.cancel()
        locationCollectionJob = viewModelScope.launch {
            locationManager.state.collect(LocationStateCollector(this@CanvassViewModel))
        }
    }

    /**
     * Stops the manager's updates as well as the collector, since the manager is not tied to
     * viewModelScope.
     */
    fun stopLocationUpdates() {
        MobileLog.i(TAG, "canvass_location_updates_stopped")
        locationManager.stopUpdates()
        locationCollectionJob?.cancel()
        locationCollectionJob = null
    }

    private var locationCollectionJob: Job? = null

    /**
     * Linear scan for the nearest household. With an empty list, nearestDist stays at
     * Float.MAX_VALUE, so only the exit branch can run.
     */
    internal fun updateProximity(userLoc: Location) {
        var nearest: Household? = null
        var nearestDist = Float.MAX_VALUE
        for (h in households) {
            val dist = distanceBetween(LatLng(userLoc.latitude, userLoc.longitude), LatLng(h.lat, h.lng))
            if (dist < nearestDist) { nearestDist = dist; nearest = h }
        }
        when {
            // Acts only when the nearest id changes. Standing at one door does not rescroll or
            // restart the highlight on each fix, while stepping within 15 m of another door
            // switches to it.
            nearest != null && nearestDist <= PROXIMITY_ENTER_DISTANCE -> {
                if (closestHousehold?.id != nearest.id) {
                    closestHousehold = nearest
                    lastClosestId = nearest.id
                    if (!suppressAutoScroll) scrollToId = nearest.id
                    proximityHighlightId = nearest.id
                    val hid = nearest.id
                    proximityHighlightJob?.cancel()
                    // Replaces any earlier highlight timer, so only the latest door's timer clears
                    // the highlight.
                    proximityHighlightJob = viewModelScope.launch {
                        delay(PROXIMITY_HIGHLIGHT_MS)
                        if (proximityHighlightId == hid) proximityHighlightId = null
                    }
                }
            }
            // Between 15 m and 30 m neither branch runs, and the current closest household stays
            // set.
            nearestDist > PROXIMITY_EXIT_DISTANCE && closestHousehold != null -> {
                closestHousehold = null; lastClosestId = null
            }
        }
    }

    private var lastClosestId: String? = null
    private var proximityHighlightJob: Job? = null

    // --- Data loading ---
    fun loadHouseholds() {
        // The guard keeps a second load from starting while one is running, including the
        // auto-refresh ticks, which call this method.
        if (isLoading) return

        // Mock mode uses static sample data
        if (AppConstants.useMockCanvassData()) {
            // The mock path runs to completion on the caller's thread, so isLoading is set and
            // cleared within this call.
            isLoading = true
            error = null
            invalidateSortCache()

            householdDataSource = HouseholdDataSource.SAMPLE
            households = mergeHouseholdsPreservingLocalState(debugLESHouseholds())
            // Runs after households is assigned, so total and reachedTotal describe the merged
            // list.
            stats = CanvassStats(total = households.size, reachedTotal = reachedTotalFor(households), knockedToday = 0, activeVolunteers = 2)
            lastSyncTime = formatSyncTime()
            isLoading = false
            return
        }

        householdDataSource = HouseholdDataSource.LIVE
        // Real data mode - need location
        val coord = userLocation
        // Message order: the diagnostics status message, then the last failure reason, then a
        // fixed text. isLoading is never set on this path.
        if (coord == null) {
            val reason = locationDiagnostics.statusMessage
                ?: locationDiagnostics.lastFailureReason
                ?: "No device location available yet."
            locationStatusMessage = reason
            MobileLog.w(TAG, "canvass_load_households_skipped", mapOf(
                "failure_category" to "missing_location",
                "reason" to reason
            ))
            return
        }

        MobileLog.i(TAG, "canvass_load_households_started", mapOf(
            "source" to householdDataSource.label,
            "has_precise_fix" to hasPreciseUserLocation
        ))
        isLoading = true
        error = null

        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    fetchHouseholdsAt(coord)
                }
                val allHouseholds = response.households

                MobileLog.i(TAG, "canvass_load_households_succeeded", mapOf(
                    "source" to householdDataSource.label,
                    "household_count" to allHouseholds.size
                ))
                // An empty response keeps the households already shown; stats are zeroed only when
                // the list was already empty.
                if (allHouseholds.isEmpty()) {
                    locationStatusMessage = "No households returned for the current device location."
                    if (households.isEmpty()) {
                        stats = response.stats.copy(total = 0, reachedTotal = 0, knockedToday = 0)
                    }
                } else {
                    locationStatusMessage = "Loaded ${allHouseholds.size} households for the current device location."
                    // The merge runs on the IO dispatcher, but its result is assigned to
                    // households back on the launching context.
                    val mergedHouseholds = withContext(Dispatchers.IO) {
                        reconcileLoadedHouseholds(allHouseholds)
                    }
                    households = mergedHouseholds
                    // Stats are updated only when rows came back, after households has been
                    // replaced.
                    stats = CanvassLogic.statsAfterRefresh(response.stats, stats)
                    cacheLoadedStats()
                }
                if (allHouseholds.isEmpty()) {
                    MobileLog.w(TAG, "canvass_load_households_empty", mapOf(
                        "source" to householdDataSource.label,
                        "household_count" to 0
                    ))
                }
                lastSyncTime = formatSyncTime()
                // Runs on every successful fetch, empty or not, after lastSyncTime is set.
                withContext(Dispatchers.IO) {
                    cacheLoadedHouseholds()
                }
                // The offline queue is reconciled only against a non-empty list.
                if (allHouseholds.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        repository.reconcileOfflineQueue(households)
                    }
                }
                // A separate coroutine, so syncing queued knocks does not delay the isLoading
                // reset below.
                viewModelScope.launch {
                    syncQueuedKnocksOnIo()
                }
            } catch (e: Exception) {
                // The error message falls back to a fixed text when the exception has no localized
                // message.
                error = e.localizedMessage ?: "Failed to load households"
                locationStatusMessage = "Household fetch failed: ${error ?: "unknown error"}"
                MobileLog.e(TAG, "canvass_load_households_failed", mapOf(
                    "source" to householdDataSource.label,
                    "error_code" to MobileLog.errorCode(e)
                ), e)
            }
            // Reached after success and after a caught failure, which lets the next load past the
            // guard.
            isLoading = false
        }
    }

    /**
     * In live mode, rows whose id starts with "mock-" are dropped, so sample rows left in the
     * cache do not mix into live data.
     */
    internal fun filterMockHouseholdsForActiveMode(rows: List<Household>): List<Household> {
        if (AppConstants.useMockCanvassData()) {
            return rows
        }
        return rows.filterNot { it.id.startsWith("mock-") }
    }

    // Sample households for mock mode
    private fun debugLESHouseholds(): List<Household> {
        // Fourteen fixed rows, all UNVISITED, whose ids all start with "mock-"; that prefix is
        // what the live filter and commitCanvassContactState check.
        return listOf(
            Household("mock-1", "Maria", "Chen", "78 Ridge St", "2A", "New York", "10002", 40.71878, -73.98330, "DEM", 1985, CanvassStatus.UNVISITED),
            Household("mock-2", "James", "Rodriguez", "78 Ridge St", "3B", "New York", "10002", 40.71880, -73.98332, "DEM", 1992, CanvassStatus.UNVISITED),
            Household("mock-3", "Priya", "Kapoor", "78 Ridge St", "4C", "New York", "10002", 40.71882, -73.98334, "DEM", 1990, CanvassStatus.UNVISITED),
            Household("mock-4", "Yolanda", "Brooks", "78 Ridge St", "5D", "New York", "10002", 40.71884, -73.98336, "DEM", 1975, CanvassStatus.UNVISITED),
            Household("mock-5", "David", "Okonkwo", "80 Ridge St", "1A", "New York", "10002", 40.71890, -73.98340, "DEM", 1988, CanvassStatus.UNVISITED),
            Household("mock-6", "Sarah", "Goldstein", "80 Ridge St", "2B", "New York", "10002", 40.71892, -73.98342, "DEM", 1965, CanvassStatus.UNVISITED),
            Household("mock-7", "Wei", "Zhang", "82 Ridge St", null, "New York", "10002", 40.71895, -73.98345, null, 1998, CanvassStatus.UNVISITED),
            Household("mock-8", "Marcus", "Thompson", "84 Ridge St", "3A", "New York", "10002", 40.71900, -73.98350, "DEM", 1970, CanvassStatus.UNVISITED),
            Household("mock-9", "Ana", "Reyes", "155 Stanton St", "4F", "New York", "10002", 40.72010, -73.98450, "DEM", 1982, CanvassStatus.UNVISITED),
            Household("mock-10", "Tomasz", "Kowalski", "157 Stanton St", null, "New York", "10002", 40.72015, -73.98455, "DEM", 1955, CanvassStatus.UNVISITED),
            Household("mock-11", "Fatima", "Hassan", "170 Rivington St", "2D", "New York", "10002", 40.71950, -73.98400, "DEM", 1991, CanvassStatus.UNVISITED),
            Household("mock-12", "Michael", "O'Brien", "172 Rivington St", null, "New York", "10002", 40.71955, -73.98405, "DEM", 1960, CanvassStatus.UNVISITED),
            Household("mock-13", "Diana", "Vargas", "95 Attorney St", "3C", "New York", "10002", 40.71820, -73.98550, "DEM", 1989, CanvassStatus.UNVISITED),
            Household("mock-14", "Robert", "Kim", "97 Attorney St", null, "New York", "10002", 40.71825, -73.98555, "DEM", 1968, CanvassStatus.UNVISITED)
        )
    }

    /**
     * Hands the current list and the write stamps to the merge, so rows written locally within
     * RECENT_WRITE_WINDOW_MS of now are judged against incoming rows by that window.
     */
    private fun mergeHouseholdsPreservingLocalState(
        incomingHouseholds: List<Household>,
        pendingResetVoterIds: Set<String> = emptySet()
    ): List<Household> {
        return CanvassLogic.mergeHouseholds(
            incoming = incomingHouseholds,
            existing = households,
            recentWriteTimestamps = recentWriteTimestamps,
            pendingResetVoterIds = pendingResetVoterIds,
            now = System.currentTimeMillis(),
            windowMs = RECENT_WRITE_WINDOW_MS
        )
    }

    private var autoRefreshJob: Job? = null

    /**
     * Does nothing in mock mode. Any earlier loop is cancelled, so only one timer runs.
     */
    fun startAutoRefresh() {
        if (AppConstants.useMockCanvassData()) {
            return
        }
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            // Waits before each load, so the first refresh comes 30 s after start, not at once.
            // The loop ends only when the job is cancelled during delay.
            while (true) {
                delay(AUTO_REFRESH_INTERVAL_MS)
                loadHouseholds()
            }
        }
    }

    fun stopAutoRefresh() { autoRefreshJob?.cancel(); autoRefreshJob = null }

    /**
     * Formats the current time in the device locale as hour, minute and AM/PM, e.g. "3:07 PM".
     */
    private fun formatSyncTime(): String {
        val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
        return sdf.format(java.util.Date())
    }

    /**
     * Keeps contacts whose non-empty ZIP matches some household's ZIP. Null or empty ZIPs never
     * match, and an empty household list gives an empty result.
     */
    fun loadNearbyContacts(contacts: List<PersonEntry>) {
        val householdZips = households.map { it.zip }.toSet()
        nearbyContacts = contacts.filter { c -> c.zip?.let { it.isNotEmpty() && householdZips.contains(it) } == true }
    }

    // --- Mutation methods ---
    fun recordStatus(
        householdId: String,
        status: CanvassStatus,
        subStatus: OtherSubStatus? = null,
        note: String? = null,
        surveyResponses: Map<String, String>? = null
    ) {
        // Preserving mode: a blank or omitted note or empty responses keep the household's earlier
        // values instead of clearing them.
        commitCanvassContactState(
            householdId = householdId,
            status = status,
            subStatus = subStatus,
            note = note,
            surveyResponses = surveyResponses,
            preserveExistingFieldsWhenOmitted = true
        )
    }

    /**
     * Replaces the household's contact state with the snapshot as given. Fields the snapshot
     * leaves out are cleared, not kept.
     */
    fun restoreInlineSnapshot(
        householdId: String,
        status: CanvassStatus,
        subStatus: OtherSubStatus? = null,
        note: String? = null,
        surveyResponses: Map<String, String>? = null
    ) {
        MobileLog.i(TAG, "canvass_restore_inline_snapshot_started", mapOf(
            "action" to "restore_inline_snapshot",
            "has_notes" to !note.isNullOrBlank(),
            "response_count" to (surveyResponses?.size ?: 0)
        ))
        // A snapshot that CanvassLogic judges blank goes through the full reset path, draft
        // clearing included, instead of being recorded as a status.
        if (CanvassLogic.isBlankResetSnapshot(status, subStatus?.value, note, surveyResponses)) {
            MobileLog.i(TAG, "canvass_restore_inline_snapshot_reset", mapOf(
                "action" to "restore_inline_snapshot"
            ))
            resetCanvassContact(householdId)
            return
        }

        MobileLog.i(TAG, "canvass_restore_inline_snapshot_commit", mapOf(
            "action" to "restore_inline_snapshot"
        ))
        commitCanvassContactState(
            householdId = householdId,
            status = status,
            subStatus = subStatus,
            note = note,
            surveyResponses = surveyResponses,
            preserveExistingFieldsWhenOmitted = false
        )
    }

    fun resetCanvassContact(householdId: String) {
        // The saved note draft is cleared before the state change, so the UI cannot bring back a
        // draft for a door that was just reset.
        NoteDraftStore.clear(householdId)
        MobileLog.i(TAG, "canvass_reset_contact_started", mapOf(
            "action" to "reset"
        ))
        commitCanvassContactState(
            householdId = householdId,
            status = CanvassStatus.UNVISITED,
            subStatus = null,
            note = null,
            surveyResponses = null,
            preserveExistingFieldsWhenOmitted = false
        )
    }

    /**
     * Shared by recordStatus, restoreInlineSnapshot and resetCanvassContact. It does nothing for
     * an unknown id, and persistence starts only after the local update has succeeded.
     */
    private fun commitCanvassContactState(
        householdId: String,
        status: CanvassStatus,
        subStatus: OtherSubStatus?,
        note: String?,
        surveyResponses: Map<String, String>?,
        preserveExistingFieldsWhenOmitted: Boolean
    ) {
        val idx = households.indexOfFirst { it.id == householdId }; if (idx == -1) return
        val household = applyLocalStatusUpdate(
            householdId = householdId,
            status = status,
            subStatus = subStatus,
            note = note,
            surveyResponses = surveyResponses,
            preserveExistingFieldsWhenOmitted = preserveExistingFieldsWhenOmitted
        ) ?: return
        val voterId = household.id

        // Mock mode doesn't persist - just update UI and cache locally
        if (!AppConstants.useMockCanvassData() && !voterId.startsWith("mock-")) {
            val loc = userLocation; val lat = loc?.latitude; val lng = loc?.longitude
            // A fresh key on each call, so two separate edits to the same door get different
            // idempotency keys.
            val key = UUID.randomUUID().toString()
            val isReset = CanvassLogic.isResetAction(status)
            MobileLog.i(TAG, "canvass_persist_status_change_started", mapOf(
                "action" to if (isReset) "reset" else "record",
                "has_notes" to !household.lastNote.isNullOrBlank(),
                "response_count" to (household.surveyResponses?.size ?: 0)
            ))
            persistStatusChange(household, lat, lng, key)
        } else {
            // Mock mode: update local cache only
            repository.cacheHouseholds(households)
        }
    }

    /**
     * Returns null for an unknown id. Otherwise it updates households, the locally knocked set and
     * stats in one step, and returns the new row.
     */
    private fun applyLocalStatusUpdate(
        householdId: String,
        status: CanvassStatus,
        subStatus: OtherSubStatus?,
        note: String?,
        surveyResponses: Map<String, String>?,
        preserveExistingFieldsWhenOmitted: Boolean
    ): Household? {
        val idx = households.indexOfFirst { it.id == householdId }; if (idx == -1) return null
        val previous = households[idx]
        // recentWriteTimestamps maps a household id to the time of its last local write, in epoch
        // ms. mergeHouseholdsPreservingLocalState hands it to the merge with
        // RECENT_WRITE_WINDOW_MS.
        recentWriteTimestamps[householdId] = System.currentTimeMillis()
        // A note of only spaces counts as omitted, so with preserving on it keeps the old note,
        // and with preserving off it becomes null.
        val trimmedNote = note?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedSurveyResponses = surveyResponses?.takeIf { it.isNotEmpty() }

        // UNVISITED takes CanvassLogic's cleared state instead of a field-by-field copy.
        val updated = if (status == CanvassStatus.UNVISITED) {
            CanvassLogic.clearedHouseholdState(previous)
        } else {
            previous.copy(
                canvassStatus = status,
                lastNote = when {
                    // The order matters: a new note wins, then the preserving flag decides between
                    // keeping the old note and clearing it.
                    trimmedNote != null -> trimmedNote
                    preserveExistingFieldsWhenOmitted -> previous.lastNote
                    else -> null
                },
                subStatus = if (status == CanvassStatus.OTHER) subStatus?.value else null,
                surveyResponses = when {
                    // A status that does not allow survey answers clears them even when responses
                    // were passed in.
                    status == CanvassStatus.UNVISITED -> null
                    !status.allowsSurveyAnswers -> null
                    normalizedSurveyResponses != null -> normalizedSurveyResponses
                    preserveExistingFieldsWhenOmitted -> previous.surveyResponses
                    else -> null
                }
            )
        }

        // A new list is assigned instead of changing the old one in place, so Compose state sees
        // the change.
        val next = households.toMutableList()
        next[idx] = updated
        households = next
        // Uses the stored previous status, so an edit from SUPPORTER to UNDECIDED leaves the
        // knocked set unchanged.
        applyLocalKnockedDoorTransition(householdId, previous.canvassStatus, status)
        stats = CanvassLogic.statsAfterStatusTransition(stats, previous.canvassStatus, status)

        // The list is captured before launching, so the IO cache write stores this exact state
        // even if households changes in the meantime.
        val snapshot = households
        viewModelScope.launch(Dispatchers.IO) { repository.cacheHouseholds(snapshot) }
        return updated
    }

    /**
     * A reset sends a null sub-status, a null note and an empty response map. The entry is written
     * to the queue as PENDING before it is submitted, so a failed submit leaves an entry that can
     * be marked for retry by its pendingId.
     */
    private fun persistStatusChange(
        household: Household,
        lat: Double?,
        lng: Double?,
        idempotencyKey: String
    ) {
        val voterId = household.id
        val isReset = CanvassLogic.isResetAction(household.canvassStatus)
        val status = household.canvassStatus.value
        val subStatus = if (isReset) null else household.subStatus
        val note = if (isReset) null else household.lastNote
        val surveyResponses = if (isReset) emptyMap() else household.surveyResponses
        val action = if (isReset) {
            CanvassRepository.OfflineKnockAction.RESET
        } else {
            CanvassRepository.OfflineKnockAction.RECORD
        }
        val queued = CanvassRepository.OfflineKnock(
            voterId = voterId,
            status = status,
            subStatus = subStatus,
            note = note,
            lat = lat,
            lng = lng,
            idempotencyKey = idempotencyKey,
            surveyResponses = surveyResponses,
            action = action
        )

        // Client metadata and pendingId are created inside the coroutine, once for each queued
        // change.
        viewModelScope.launch {
            val clientMetadata = repository.createClientMutationMetadata(voterId)
            val pendingId = UUID.randomUUID().toString()
            val queuedWithMetadata = queued.copy(
                pendingId = pendingId,
                queueStatus = CanvassRepository.OfflineKnockStatus.PENDING,
                clientMutationId = clientMetadata.clientMutationId,
                clientSequence = clientMetadata.clientSequence,
                clientDeviceId = clientMetadata.clientDeviceId,
                clientCreatedAtEpochMs = clientMetadata.clientCreatedAtEpochMs
            )
            withContext(Dispatchers.IO) { persistStatusChange(queuedWithMetadata) }
            MobileLog.i(TAG, "canvass_status_change_queued", mapOf(
                "action" to if (isReset) "reset" else "record",
                "queue_status" to "pending",
                "has_notes" to !queuedWithMetadata.note.isNullOrBlank(),
                "response_count" to (queuedWithMetadata.surveyResponses?.size ?: 0)
            ))
            // Success marks the entry as awaiting confirmation; any exception marks it as failed
            // retry and shows the retryable toast.
            try {
                withContext(Dispatchers.IO) { persistStatusChangeSubmit(queuedWithMetadata) }
                MobileLog.i(TAG, "canvass_status_change_accepted", mapOf(
                    "action" to if (isReset) "reset" else "record",
                    "queue_status" to "awaiting_confirmation"
                ))
                withContext(Dispatchers.IO) { markQueueEntryAwaitingConfirmation(pendingId) }
            } catch (e: Exception) {
                MobileLog.e(TAG, "canvass_status_change_failed", mapOf(
                    "action" to if (isReset) "reset" else "record",
                    "queue_status" to "failed_retry",
                    "error_code" to MobileLog.errorCode(e)
                ), e)
                withContext(Dispatchers.IO) { markQueueEntryFailedRetry(pendingId) }
                errorToast = "Couldn't save knock — tap Retry"
                errorToastRetryable = true
            }
        }
    }

    fun dismissErrorToast() {
        errorToast = null
        errorToastRetryable = false
    }

    /**
     * The entry is marked PENDING before the retry coroutine starts. The toast is dismissed only
     * when there is no failed entry to retry.
     */
    fun retryLastPending() {
        val entry = repository.mostRecentFailedRetry()
        val pendingId = entry?.pendingId
        if (entry != null && pendingId != null) {
            repository.markOfflineQueueEntry(pendingId, CanvassRepository.OfflineKnockStatus.PENDING)
            viewModelScope.launch { retryLastPending(entry, pendingId) }
            return
        }
        dismissErrorToast()
    }

    /**
     * The change shows locally at once but is queued only after UNDO_DELAY_MS. Stats use
     * CanvassLogic.statsAfterRecord here, while undo reverses them with applyingStatusTransition.
     */
    fun applyAIStatusChange(householdId: String, newStatus: CanvassStatus) {
        val idx = households.indexOfFirst { it.id == householdId }; if (idx == -1) return
        val prev = households[idx].canvassStatus
        applyLocalKnockedDoorTransition(householdId, prev, newStatus)
        // Stamped like any local write, so a refresh within the window keeps this change.
        recentWriteTimestamps[householdId] = System.currentTimeMillis()
        val next = households.toMutableList(); next[idx] = next[idx].copy(canvassStatus = newStatus)
        households = next
        stats = CanvassLogic.statsAfterRecord(stats, prev, newStatus)

        // The key is kept in the PendingAction and reused in the queued entry, so the commit after
        // the delay keeps the key made here.
        val key = UUID.randomUUID().toString()
        val action = PendingAction(householdId = householdId, previousStatus = prev, newStatus = newStatus, idempotencyKey = key)
        // A new AI change replaces the pending action and cancels the previous undo timer.
        pendingAction = action; undoJob?.cancel()
        undoJob = viewModelScope.launch {
            delay(UNDO_DELAY_MS)
            // Commits only if this action is still the pending one. An undo or a later AI change
            // makes this coroutine return.
            if (pendingAction?.id != action.id) return@launch
            val loc = userLocation; val lat = loc?.latitude; val lng = loc?.longitude
            val pendingId = UUID.randomUUID().toString()
            // The household is read again after the delay, so the queued fields match its state at
            // commit time. If it has left the list, nothing is queued.
            val household = households.firstOrNull { it.id == householdId } ?: return@launch
            val metadata = repository.createClientMutationMetadata(householdId)
            val queued = CanvassRepository.OfflineKnock(
                voterId = householdId,
                status = household.canvassStatus.value,
                subStatus = household.subStatus,
                note = household.lastNote,
                lat = lat,
                lng = lng,
                idempotencyKey = action.idempotencyKey,
                surveyResponses = household.surveyResponses,
                action = CanvassRepository.OfflineKnockAction.RECORD,
                pendingId = pendingId,
                queueStatus = CanvassRepository.OfflineKnockStatus.PENDING,
                clientMutationId = metadata.clientMutationId,
                clientSequence = metadata.clientSequence,
                clientDeviceId = metadata.clientDeviceId,
                clientCreatedAtEpochMs = metadata.clientCreatedAtEpochMs
            )
            withContext(Dispatchers.IO) { commitAiStatusChange(queued, pendingId) }
            pendingAction = null
        }
    }

    /**
     * Cancels the delayed commit, then puts back the previous status. Stats are reversed even when
     * the household is no longer in the list.
     */
    fun undoLastAction() {
        val action = pendingAction ?: return; undoJob?.cancel()
        val idx = households.indexOfFirst { it.id == action.householdId }
        if (idx != -1) {
            applyLocalKnockedDoorTransition(
                householdId = action.householdId,
                previousStatus = action.newStatus,
                newStatus = action.previousStatus
            )
            val next = households.toMutableList()
            next[idx] = next[idx].copy(canvassStatus = action.previousStatus)
            households = next
        }
        // Swapping the statuses reverses the deltas: UNVISITED→SUPPORTER is undone as
        // SUPPORTER→UNVISITED, giving reached −1 and knocked −1.
        stats = applyingStatusTransition(action.newStatus, action.previousStatus, stats)
        pendingAction = null
    }

    fun scrollToHousehold(id: String) { scrollToId = id }
    fun selectHousehold(id: String?) { selectedHouseholdId = id }
    fun clearScrollTarget() { scrollToId = null }
    fun clearProximityHighlight() { proximityHighlightId = null }
    fun requestInlineFlowCollapse(householdId: String) {
        inlineFlowCollapseHouseholdId = householdId
    }
    /**
     * Matching on the id means a clear for an older household cannot cancel a newer collapse
     * request.
     */
    fun clearInlineFlowCollapseRequest(householdId: String) {
        if (inlineFlowCollapseHouseholdId == householdId) {
            inlineFlowCollapseHouseholdId = null
        }
    }

    // --- Handwriting ---
    internal val recentWriteTimestamps = mutableMapOf<String, Long>()
    internal val handwritingService = HandwritingService()

    /**
     * The households parameter hides the property of the same name, so the matching step sees the
     * list passed by the caller. Each branch sets handwritingConfirmation, waits a few seconds and
     * then clears it.
     */
    fun processHandwriting(
        bitmap: Bitmap,
        households: List<Household>,
        onAddContact: (suspend (String?, String?, String?, String) -> Unit)? = null
    ) {
        // Set at once so the UI shows progress while recognition runs on the IO dispatcher.
        handwritingConfirmation = "Parsing note..."
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    processHandwritingResult(bitmap, households)
                }
                if (result.error != null) {
                    // An unreadable result shows a retry message and stops; nothing else changes.
                    if (result.error == "unreadable") {
                        handwritingConfirmation = "Couldn't read handwriting. Try again."
                        delay(5000)
                        handwritingConfirmation = null
                        return@launch
                    }
                    // unmatched — try to extract a name and create a contact
                    if (result.error == "unmatched" && !result.firstName.isNullOrEmpty() && !result.lastName.isNullOrEmpty()) {
                        // Status aliases map to one spelling: "sup" becomes "supporter",
                        // "opponent" or "not_supporter" becomes "opposed", and anything unknown
                        // becomes null, so the contact is added with no status.
                        val rawStatus = result.status
                        val canonicalHandwritingStatus = when (rawStatus?.lowercase()) {
                            "supporter", "sup" -> "supporter"
                            "opposed", "not_supporter", "opponent" -> "opposed"
                            "undecided", "und" -> "undecided"
                            else -> null
                        }
                        // The contact is added to nearbyContacts here under a new UUID, whether or
                        // not an onAddContact callback was passed.
                        val contactId = UUID.randomUUID().toString()
                        nearbyContacts = nearbyContacts + PersonEntry(id = contactId, firstName = result.firstName, lastName = result.lastName, category = RelationshipCategory.FIELD_CANVASS)
                        onAddContact?.invoke(result.firstName, result.lastName, canonicalHandwritingStatus, "canvass")
                        var msg = "Added ${result.firstName} ${result.lastName}"
                        if (canonicalHandwritingStatus != null) msg += " — ${canonicalHandwritingStatus.replaceFirstChar { it.uppercase() }}"
                        if (!result.note.isNullOrEmpty()) msg += " (${result.note})"
                        handwritingConfirmation = msg
                        delay(4000)
                        handwritingConfirmation = null
                        return@launch
                    }
                    // Any other error shows at most the first 40 characters of the recognized
                    // text.
                    handwritingConfirmation = "Read: \"${result.rawText?.take(40) ?: ""}\" — couldn't match"
                    delay(5000)
                    handwritingConfirmation = null
                    return@launch
                }
                // Both a household id and a status that the service can parse are needed to record
                // anything.
                val householdId = result.householdId
                val status = handwritingService.statusFromString(result.status)
                if (householdId != null && status != null) {
                    val subStatus = handwritingService.subStatusFromString(result.subStatus)
                    recordStatus(householdId, status, subStatus, result.note)
                    // The qualified name reads the property, which recordStatus has just updated,
                    // not the parameter.
                    val household = this@CanvassViewModel.households.firstOrNull { it.id == householdId }
                    val name = household?.fullName ?: "Household"
                    var message = "$name → ${status.label}"
                    if (!result.note.isNullOrEmpty()) message += " — \"${result.note}\""
                    handwritingConfirmation = message
                    scrollToHousehold(householdId)
                    delay(4000)
                    handwritingConfirmation = null
                } else {
                    // A fallback message that shows the first 8 characters of the id and the first
                    // 30 of the raw text, or "nil" for missing values.
                    val raw = result.rawText ?: "nil"
                    val hId = result.householdId?.take(8) ?: "nil"
                    val st = result.status ?: "nil"
                    handwritingConfirmation = "Got: hh=$hId st=$st raw=\"${raw.take(30)}\""
                    delay(5000)
                    handwritingConfirmation = null
                }
            } catch (e: Exception) {
                // At most the first 50 characters of the exception message are shown.
                handwritingConfirmation = "Error: ${e.localizedMessage?.take(50)}"
                delay(6000)
                handwritingConfirmation = null
            }
        }
    }

    /**
     * Stops location updates and cancels the jobs held in fields before the view model goes away.
     */
    override fun onCleared() {
        super.onCleared()
        stopLocationUpdates()
        stopAutoRefresh()
        undoJob?.cancel()
        proximityHighlightJob?.cancel()
    }

    private var undoJob: Job? = null

    // Restore cached households, then run background work off the main thread
    init {
        // This init block runs after every property declared above it, so repository, households
        // and stats already exist. Moving it higher would read them before they are set up. With
        // no cached rows the list stays empty.
        repository.loadReconciledCachedHouseholds()?.let { cached ->
            val filtered = filterMockHouseholdsForActiveMode(cached)
            // The cache is rewritten only when filtering removed rows, e.g. sample rows found
            // while in live mode.
            if (filtered.size != cached.size) {
                repository.cacheHouseholds(filtered)
            }
            households = filtered
            // knockedToday counts every row that is not UNVISITED; activeVolunteers keeps its
            // initial value.
            stats = CanvassStats(
                total = filtered.size,
                reachedTotal = reachedTotalFor(filtered),
                knockedToday = filtered.count { it.canvassStatus != CanvassStatus.UNVISITED },
                activeVolunteers = stats.activeVolunteers
            )
        }
        // The offline queue sync runs on the IO dispatcher, so construction does not wait for it.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                syncOfflineQueueOnStart()
            }
        }
    }

    /**
     * Wraps the Android distance call and returns the result in metres from the first element of
     * the output array.
     */
    private fun distanceBetween(a: LatLng, b: LatLng): Float {
        val out = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out)
        return out[0]
    }

    /**
     * The labels are display text for the sort picker.
     */
    enum class ListSortMode(val label: String) {
        NEARBY("By Proximity"),
        ADDRESS("By Address")
    }

    /**
     * label is also sent as "source" in the load log events.
     */
    enum class HouseholdDataSource(
        val label: String,
        val detail: String,
        val syncLabel: String
    ) {
        LIVE("Live List", "Synced from the backend for this turf.", "Auto-syncs every 30 seconds"),
        SAMPLE("Sample List", "Loaded from sample data, not from the backend.", "Sample data stays on-device until live data is enabled.")
    }
}
