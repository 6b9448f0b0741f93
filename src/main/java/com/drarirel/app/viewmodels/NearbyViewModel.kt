/*
 * Searches for voters near a typed address, a ZIP or the device's location, pages through results
 * 50 at a time, and turns each voter into a display row with a linked contact and any stored
 * outreach record. Outreach records arrive from search responses, from a 20-second polling loop
 * and from local saves. Each source goes through shouldApplyNearbyOutreachRecord into
 * NearbyOutreachStore, and outreachByVoterKey and the rows are then reloaded from the store. A
 * search has to run first: loadMore reuses the address or ZIP it remembered, and polling starts
 * only when voters exist. Top-level helpers build survey version strings, find contacts that match
 * a voter and normalize outreach methods.
 */
package com.drarirel.app.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarirel.app.config.AppConstants
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.models.MatchResult
import com.drarirel.app.models.NearbyResponse
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.SafeVoterRecord
import com.drarirel.app.services.api.MatchEndpoints
import com.drarirel.app.services.repositories.NearbyRepository
import com.drarirel.app.util.LocationManager
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.NEARBY_SURVEY_VERSION
import com.drarirel.app.util.NearbyOutreachRecord
import com.drarirel.app.util.NearbyOutreachStore
import com.drarirel.app.util.nearbyVoterKey
import com.drarirel.app.util.shouldApplyNearbyOutreachRecord
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import com.drarirel.app.models.MatchStatus
import com.drarirel.app.models.OutreachMethod

/**
 * Holds Compose state that the UI reads. Only searchText, viewMode, selectedVoter and filterMode
 * have public setters; every other property is changed only through the methods below.
 */
class NearbyViewModel : ViewModel() {
    companion object {
        private const val TAG = "NearbyVM"
    }

    private val repository = NearbyRepository()
    private val locationManager = LocationManager()
    /**
     * Holds the running polling coroutine. startOutreachPolling cancels the previous job before
     * storing a new one, so at most one loop runs from here at a time.
     */
    private var outreachPollJob: Job? = null

    // ── Search State ────────────────────────────────────────────────────────

    var searchText by mutableStateOf("")
    /**
     * Raw voter records in the order the server sent them, built up across pages. preparedVoters
     * is the row list derived from them.
     */
    var voters by mutableStateOf<List<SafeVoterRecord>>(emptyList())
        private set
    /**
     * Rows are keyed by voter.id through mergePreparedRows, so a voter id that appears on two
     * pages gives one row.
     */
    var preparedVoters by mutableStateOf<List<NearbyPreparedVoter>>(emptyList())
        private set
    /**
     * A map snapshot of the outreach store, keyed by voter key. It is reloaded from
     * NearbyOutreachStore after every accepted save instead of being edited in place.
     */
    var outreachByVoterKey by mutableStateOf(NearbyOutreachStore.loadAll())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    /**
     * centerLat and centerLng are the map center for the current results. userLat and userLng
     * below hold the device position and are set separately.
     */
    var centerLat by mutableStateOf<Double?>(null)
        private set
    var centerLng by mutableStateOf<Double?>(null)
        private set
    var userLat by mutableStateOf<Double?>(null)
        private set
    var userLng by mutableStateOf<Double?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // ── View Mode ───────────────────────────────────────────────────────────

    var viewMode by mutableStateOf(ViewMode.LIST)
    var selectedVoter by mutableStateOf<SafeVoterRecord?>(null)

    // ── Pagination ──────────────────────────────────────────────────────────

    var total by mutableIntStateOf(0)
        private set
    var hasMore by mutableStateOf(false)
        private set
    /**
     * Offset of the last page loaded. A fresh search resets it to 0, and each successful loadMore
     * adds 50.
     */
    var offset by mutableIntStateOf(0)
        private set
    var searchInfo by mutableStateOf("")
        private set
    /**
     * After a search exactly one of lastSearchAddress and lastSearchZip is set. If both are null,
     * loadMore returns without a request.
     */
    var lastSearchAddress: String? by mutableStateOf(null)
        private set
    var lastSearchZip: String? by mutableStateOf(null)
        private set

    // ── Filters ─────────────────────────────────────────────────────────────

    var filterMode by mutableStateOf(FilterMode.EVERYONE)

    /**
     * A getter, so the list is filtered again on every read. It reads preparedVoters and
     * filterMode state, so UI that reads it updates when either one changes.
     */
    val visiblePreparedVoters: List<NearbyPreparedVoter>
        get() = preparedVoters.filter { matchesFilter(it) }

    // ── Search Actions ──────────────────────────────────────────────────────

    /**
     * Search nearby voters by typed address or ZIP.
     */
    fun search(
        campaignState: String = "PA",
        existingPeople: List<PersonEntry> = emptyList(),
        existingMatches: List<MatchResult> = emptyList(),
    ) {
        // Blank input returns early and leaves the current results and error as they are.
        val query = searchText.trim()
        if (query.isEmpty()) return

        // Launched in viewModelScope, so the search is cancelled if the ViewModel is cleared.
        viewModelScope.launch { performSearch(campaignState, query, existingPeople, existingMatches) }
    }

    /** Runs one nearby search, replacing the current results. */
    private suspend fun performSearch(
        campaignState: String,
        query: String,
        existingPeople: List<PersonEntry>,
        existingMatches: List<MatchResult>,
    ) {
            // Logs only a hash of the campaign id and presence flags. The query text itself is
            // never logged.
            MobileLog.i(
                TAG,
                "nearby_search_context",
                mapOf(
                    "api_base_url" to AppConstants.apiBaseUrl,
                    "campaign_id_hash" to MobileLog.hash(TokenManager.activeCampaignId),
                    "session_token_present" to (TokenManager.sessionToken != null),
                ),
            )
            MobileLog.i(
                TAG,
                "nearby_search_started",
                mapOf("query_present" to true, "campaign_state_present" to campaignState.isNotBlank()),
            )

            // All result state is reset before the request, so the UI shows an empty list with a
            // spinner, and paging starts again from offset 0.
            isLoading = true
            error = null
            voters = emptyList()
            preparedVoters = emptyList()
            offset = 0
            total = 0
            hasMore = false

            selectedVoter = null
            // The query counts as a ZIP only when it is exactly five digits. "19104" takes the ZIP
            // path; "19104-1234" and "12 Oak St" take the address path.
            val isZip = query.matches(Regex("^\\d{5}$"))
            try {
                // The branch taken also records which key loadMore will send for the next pages.
                val response = if (isZip) {
                    lastSearchAddress = null
                    lastSearchZip = query
                    repository.fetchNearby(zip = query, state = campaignState)
                } else {
                    lastSearchAddress = query
                    lastSearchZip = null
                    repository.fetchNearby(address = query, state = campaignState)
                }
                voters = response.voters
                // Used only for logging: it counts voters that carry remote outreach and samples
                // up to three versions and outcomes.
                val outreachVoters = response.voters.filter { it.nearbyOutreach != null }
                MobileLog.i(
                    TAG,
                    "nearby_search_results_received",
                    mapOf(
                        "returned_count" to response.voters.size,
                        "with_outreach_count" to outreachVoters.size,
                        "sample_versions" to outreachVoters.take(3).mapNotNull {
                            it.nearbyOutreach?.surveyVersion
                        }.joinToString(","),
                        "sample_outcomes" to outreachVoters.take(3).mapNotNull {
                            it.nearbyOutreach?.contactOutcome
                        }.joinToString(","),
                    ),
                )
                // Remote outreach is merged before prepareBatch, so the rows it builds read the
                // updated outreachByVoterKey.
                mergeRemoteOutreach(response.voters)
                // If the server omits total, the page size is used instead: 50 returned voters
                // with a null total gives total = 50.
                total = response.total ?: response.voters.size
                hasMore = response.hasMore ?: false
                prepareBatch(response.voters, append = false, existingPeople, existingMatches)
                // Without a center from the response, center on the first voter that has coordinates.
                if (response.centerLat != null && response.centerLng != null) {
                    centerLat = response.centerLat
                    centerLng = response.centerLng
                } else {
                    val coordinateVoter = response.voters.firstOrNull { it.lat != null && it.lng != null }
                    centerLat = coordinateVoter?.lat
                    centerLng = coordinateVoter?.lng
                }

                // The address wins over the zip. If the response has neither, the label is empty.
                searchInfo = if (response.address != null) "Near \"${response.address}\""
                else if (response.zip != null) "Near zip ${response.zip}"
                else ""

                // An empty but successful result is still shown as an error message.
                if (voters.isEmpty()) {
                    error = "No voters found near that location"
                }
                MobileLog.i(
                    TAG,
                    "nearby_search_completed",
                    mapOf(
                        "query_present" to true,
                        "total" to total,
                        "has_more" to hasMore,
                        "prepared_count" to preparedVoters.size,
                    ),
                )
            } catch (e: Exception) {
                // The lists stay empty from the reset above, and the message falls back to "Search
                // failed" when the exception has none.
                error = e.message ?: "Search failed"
                MobileLog.e(
                    TAG,
                    "nearby_search_failed",
                    mapOf(
                        "query_present" to true,
                        "failure_category" to "search_failed",
                        "error_code" to MobileLog.errorCode(e),
                    ),
                    e,
                )
            }
            // Runs after both the success path and the catch, so the spinner clears either way.
            isLoading = false
    }

    /**
     * Load more results (next page).
     */
    fun loadMore(
        campaignState: String = "PA",
        existingPeople: List<PersonEntry> = emptyList(),
        existingMatches: List<MatchResult> = emptyList(),
    ) {
        viewModelScope.launch {
            // The page size is fixed at 50. The first loadMore after a search asks for offset 50,
            // the next one for 100.
            val nextOffset = offset + 50
            MobileLog.i(
                TAG,
                "nearby_pagination_started",
                mapOf(
                    "offset" to nextOffset,
                    "campaign_state_present" to campaignState.isNotBlank(),
                )
            )
            isLoadingMore = true

            try {
                val response = when {
                    // The address is preferred over the ZIP. With neither set there was no earlier
                    // search, so the loading flag is cleared and the coroutine ends.
                    lastSearchAddress != null -> repository.fetchNearby(
                        address = lastSearchAddress,
                        state = campaignState,
                        offset = nextOffset,
                    )
                    lastSearchZip != null -> repository.fetchNearby(
                        zip = lastSearchZip,
                        state = campaignState,
                        offset = nextOffset,
                    )
                    else -> {
                        isLoadingMore = false
                        return@launch
                    }
                }

                // The new page is appended to the raw list before outreach merging and row
                // preparation.
                voters = voters + response.voters
                mergeRemoteOutreach(response.voters)
                // The offset advances only after a successful fetch, so a failed page is asked for
                // again at the same offset on the next call.
                offset = nextOffset
                hasMore = response.hasMore ?: false
                MobileLog.i(
                    TAG,
                    "nearby_pagination_results_received",
                    mapOf("returned_count" to response.voters.size)
                )

                // append = true merges the new rows into the existing list instead of replacing
                // it.
                prepareBatch(
                    batch = response.voters,
                    append = true,
                    existingPeople = existingPeople,
                    existingMatches = existingMatches,
                )
                MobileLog.i(
                    TAG,
                    "nearby_pagination_completed",
                    mapOf(
                        "offset" to nextOffset,
                        "visible_count" to preparedVoters.size,
                        "has_more" to hasMore,
                    )
                )
            } catch (e: Exception) {
                // Rows that are already loaded stay in place. Only the error message is set.
                error = e.message ?: "Failed to load more"
                MobileLog.e(
                    TAG,
                    "nearby_pagination_failed",
                    mapOf(
                        "offset" to nextOffset,
                        "failure_category" to "pagination_failed",
                        "error_code" to MobileLog.errorCode(e),
                    ),
                    e,
                )
            }

            isLoadingMore = false
        }
    }

    /**
     * Uses the device's current location to search nearby voters.
     */
    fun searchByCurrentLocation(
        campaignState: String = "PA",
        existingPeople: List<PersonEntry> = emptyList(),
        existingMatches: List<MatchResult> = emptyList(),
    ) {
        // Finds the device's address, then fills searchText and hands off to search, which reads
        // that field.
        viewModelScope.launch {
            isLoading = true
            error = null

            // Returns an address and a ZIP, and either one may be null or blank.
            val (address, zip) = locationManager.fetchCurrentAddress()
            // The position found is the user's dot on the map.
            locationManager.state.value.lastLocation?.let { setUserLocation(it.latitude, it.longitude) }

            // A ZIP is preferred over a street address, so a location search normally takes
            // search's five-digit ZIP path.
            if (!zip.isNullOrBlank()) {
                searchText = zip
            } else if (!address.isNullOrBlank()) {
                searchText = address
            } else {
                // If neither value came back, the location manager's own error is shown, or a
                // generic message if it has none.
                val locError = locationManager.state.value.error
                error = locError ?: "Could not determine your location"
                isLoading = false
                return@launch
            }

            // Cleared here because search starts its own coroutine, which sets isLoading again.
            isLoading = false
            // The query comes from the searchText set above.
            search(campaignState, existingPeople, existingMatches)
        }
    }

    /**
     * Set the user's coordinates.
     */
    fun setUserLocation(lat: Double, lng: Double) {
        userLat = lat
        userLng = lng
    }

    /**
     * Clear the error message.
     */
    fun clearError() {
        error = null
    }

    /**
     * Stops polling first, then resets the search, map, paging and selection state. viewMode,
     * filterMode and isLoadingMore are left unchanged.
     */
    fun clearForCampaignSwitch() {
        stopOutreachPolling()
        searchText = ""
        voters = emptyList()
        preparedVoters = emptyList()
        centerLat = null
        centerLng = null
        userLat = null
        userLng = null
        isLoading = false
        total = 0
        hasMore = false
        offset = 0
        searchInfo = ""
        lastSearchAddress = null
        lastSearchZip = null
        selectedVoter = null
        error = null
        // Reloaded from the store rather than emptied, so outreach saved for earlier voters is
        // still available.
        outreachByVoterKey = NearbyOutreachStore.loadAll()
    }

    /**
     * Does nothing if no search results are loaded. The first refresh runs only after the first
     * 20-second delay, not at once.
     */
    fun startOutreachPolling() {
        if (voters.isEmpty()) return
        outreachPollJob?.cancel()
        outreachPollJob = viewModelScope.launch {
            while (isActive) {
                // Cancelling the job ends the loop here or at the isActive check.
                delay(20_000)
                refreshOutreach()
            }
        }
    }

    fun stopOutreachPolling() {
        outreachPollJob?.cancel()
        outreachPollJob = null
    }

    private suspend fun refreshOutreach() {
        // Only voters with a non-empty nearbyId are asked about. With none, no request is sent.
        val ids = voters.mapNotNull { it.nearbyId }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return
        // Failures are swallowed, so one failed refresh does not stop the loop; it tries again on
        // the next tick.
        try {
            val records = repository.fetchOutreach(ids)
            mergeOutreachRecords(records)
        } catch (e: Exception) {}
    }

    /**
     * Applies polled records. Each is stored under its nearbyId as the voter key, and records
     * without a nearbyId are skipped. The store is read again for every record, so a record saved
     * earlier in the same batch is what a later record for the same id is compared against.
     */
    private fun mergeOutreachRecords(records: List<NearbyOutreachRecord>) {
        var changed = false
        for (record in records) {
            val nearbyId = record.nearbyId?.takeIf { it.isNotEmpty() } ?: continue
            val localRecord = record.copy(voterKey = nearbyId)
            val existing = NearbyOutreachStore.loadAll()[nearbyId]
            if (shouldApplyNearbyOutreachRecord(existing, localRecord)) {
                NearbyOutreachStore.save(localRecord)
                changed = true
            }
        }
        // outreachByVoterKey and the rows are republished only when at least one record was
        // accepted, so an unchanged poll causes no UI update.
        if (changed) {
            outreachByVoterKey = NearbyOutreachStore.loadAll()
            // Each row looks its outreach up again through outreachRecord instead of copying the
            // incoming record.
            preparedVoters = preparedVoters.map { row ->
                row.copy(outreach = outreachRecord(row.voter))
            }
        }
    }

    /**
     * Marks every row whose voter.id equals voterId as READY with the given contact. If no row
     * matches, the list is unchanged. A later prepareBatch that includes the same voter id
     * rebuilds the row from its own lists.
     */
    fun linkContact(voterId: String, contactId: String) {
        preparedVoters = preparedVoters.map { row ->
            if (row.voter.id == voterId) {
                row.copy(linkedContactId = contactId, rowState = RowState.READY)
            } else {
                row
            }
        }
    }

    /**
     * This method and reportNearbyActionBlocked below only set the error message.
     */
    fun reportNearbyContactAddFailed(message: String) {
        error = message
    }

    fun reportNearbyActionBlocked(message: String) {
        error = message
    }

    /**
     * Saves outreach to the local store first and updates the UI at once, then sends it to the
     * backend if the voter has a nearbyId. A null argument keeps the existing value for that
     * field. contacted only ever turns on: with an existing contacted = true, a call with
     * contacted = false still stores true.
     */
    fun saveNearbyOutreach(
        voter: SafeVoterRecord,
        contacted: Boolean = true,
        outreachMethod: String? = null,
        contactOutcome: String? = null,
        notes: String? = null,
        volunteerInterest: String? = null,
        surveyResponses: Map<String, String>? = null,
        followUpDate: String? = null,
        bumpSurveyVersion: Boolean = true,
        onBackendComplete: ((Boolean) -> Unit)? = null,
    ) {
        val key = nearbyVoterKey(voter)
        // Looks under the current voter key first. The legacy name-and-address key is used as a
        // fallback only when the voter has a nearbyId.
        val existing = outreachByVoterKey[key]
            ?: outreachByVoterKey[legacyVoterKey(voter)].takeIf { !voter.nearbyId.isNullOrEmpty() }
        // The voter's own nearbyId wins. If it is missing, the one on the existing record is used.
        val nearbyId = voter.nearbyId ?: existing?.nearbyId
        val nextContacted = contacted || (existing?.contacted == true)
        val nextMethod = outreachMethod ?: existing?.outreachMethod
        val nextOutcome = contactOutcome ?: existing?.contactOutcome
        val nextNotes = notes ?: existing?.notes
        val nextInterest = volunteerInterest ?: existing?.volunteerInterest
        // A new map replaces the stored survey answers as a whole; it is not merged answer by
        // answer.
        val nextSurveyResponses = surveyResponses ?: existing?.surveyResponses ?: emptyMap()
        val nextFollowUp = followUpDate ?: existing?.followUpDate
        // With bumping on, an existing "Survey v2" becomes "Survey v3". With bumping off, the
        // current version is kept.
        val version = resolveNearbySurveyVersion(existing?.surveyVersion, bumpSurveyVersion)
        // This one timestamp becomes both the local updatedAt and the clientUpdatedAt sent to the
        // server.
        val nowMs = System.currentTimeMillis()

        val record = NearbyOutreachRecord(
            voterKey = key,
            nearbyId = nearbyId,
            contacted = nextContacted,
            outreachMethod = nextMethod,
            contactOutcome = nextOutcome,
            notes = nextNotes,
            volunteerInterest = nextInterest,
            surveyResponses = nextSurveyResponses,
            followUpDate = nextFollowUp,
            surveyVersion = version,
            updatedAtEpochMs = nowMs,
        )
        MobileLog.i(
            TAG,
            "nearby_outreach_save_initiated",
            mapOf(
                "voter_key_hash" to MobileLog.hash(key),
                "nearby_id_present" to !nearbyId.isNullOrBlank(),
                "outcome" to record.contactOutcome,
                "version" to record.surveyVersion,
                "updated_at_ms" to record.updatedAtEpochMs,
                "has_survey_responses" to record.surveyResponses.isNotEmpty(),
            )
        )
        // The local save happens before any network call, so the record stays even if the backend
        // request fails later.
        NearbyOutreachStore.save(record)
        outreachByVoterKey = NearbyOutreachStore.loadAll()
        // Only rows whose voter key equals the saved key get the new record.
        preparedVoters = preparedVoters.map { row ->
            if (nearbyVoterKey(row.voter) == key) row.copy(outreach = record) else row
        }

        val requestUpdatedAtEpochMs = record.updatedAtEpochMs

        // Without a nearbyId there is nothing to send to. The callback still reports success
        // because the local save succeeded.
        if (nearbyId.isNullOrBlank()) {
            MobileLog.w(TAG, "nearby_outreach_backend_skipped", mapOf("reason" to "missing_nearby_id"))
            onBackendComplete?.invoke(true)
            return
        }

        // The linked contact is read from the current row for this voter id and sent with the
        // request.
        val linkedContactId = preparedVoters.firstOrNull { it.voter.id == voter.id }?.linkedContactId
        // The request runs asynchronously, so this method returns before the backend answers.
        viewModelScope.launch {
            try {
                // The method is normalized to its wire value and volunteer interest is lowercased.
                // The response is stored under the same voter key as the local record.
                val saved = repository.saveNearbyOutreach(
                    MatchEndpoints.NearbyOutreachBody(
                        nearbyId = nearbyId,
                        contacted = record.contacted,
                        outreachMethod = serializableOutreachMethod(record.outreachMethod),
                        contactOutcome = record.contactOutcome,
                        notes = record.notes,
                        volunteerInterest = record.volunteerInterest?.lowercase(),
                        surveyResponses = record.surveyResponses,
                        followUpDate = record.followUpDate,
                        surveyVersion = record.surveyVersion,
                        clientUpdatedAt = record.updatedAtEpochMs,
                        contactId = linkedContactId,
                    ),
                ).copy(voterKey = key)
                // The store is read again after the response, because other saves for this key may
                // have happened while the request was in flight.
                val storeSnapshot = NearbyOutreachStore.loadAll()
                val existingAfter = storeSnapshot[key]
                // requestUpdatedAtEpochMs carries the updatedAt of the record this request sent.
                // That ties the server reply to the exact local save it answers.
                val shouldApply = shouldApplyNearbyOutreachRecord(
                    current = existingAfter,
                    incoming = saved,
                    requestUpdatedAtEpochMs = requestUpdatedAtEpochMs,
                )
                MobileLog.i(
                    TAG,
                    "nearby_outreach_backend_response",
                    mapOf(
                        "voter_key_hash" to MobileLog.hash(key),
                        "applied" to shouldApply,
                        "response_version" to saved.surveyVersion,
                        "response_updated_at_ms" to saved.updatedAtEpochMs,
                        "response_outcome" to saved.contactOutcome,
                    )
                )
                // Only an accepted reply overwrites the store and the matching rows.
                if (shouldApply) {
                    NearbyOutreachStore.save(saved)
                    outreachByVoterKey = NearbyOutreachStore.loadAll()
                    preparedVoters = preparedVoters.map { row ->
                        if (nearbyVoterKey(row.voter) == key) row.copy(outreach = saved) else row
                    }
                    MobileLog.i(TAG, "nearby_outreach_backend_saved", mapOf("nearby_id_present" to true))
                }
                // Reports true whenever the request succeeds, including when the reply was not
                // applied.
                onBackendComplete?.invoke(true)
            } catch (e: Exception) {
                MobileLog.e(
                    TAG,
                    "nearby_outreach_backend_save_failed",
                    mapOf("error_code" to MobileLog.errorCode(e)),
                    e,
                )
                // The local record saved earlier stays in the store. Only the error message and
                // the false callback report the failure.
                error = "Could not save this outreach survey. Please try again."
                onBackendComplete?.invoke(false)
            }
        }
    }

    /**
     * Trims, lowercases and collapses runs of whitespace in each part before joining them with
     * "|". For example " Ann ", "Lee", "12  Oak St", "19104" gives "ann|lee|12 oak st|19104".
     */
    private fun legacyVoterKey(voter: SafeVoterRecord): String {
        return listOf(voter.firstName, voter.lastName, voter.residentialAddress, voter.zip)
            .joinToString("|") { it.trim().lowercase().replace(Regex("\\s+"), " ") }
    }

    /**
     * Tries the current voter key first. The legacy key is used only for voters that have a
     * nearbyId, the same rule saveNearbyOutreach follows.
     */
    private fun outreachRecord(voter: SafeVoterRecord): NearbyOutreachRecord? {
        return outreachByVoterKey[nearbyVoterKey(voter)]
            ?: if (!voter.nearbyId.isNullOrEmpty()) outreachByVoterKey[legacyVoterKey(voter)] else null
    }

    /**
     * A public accessor with the same lookup as outreachRecord.
     */
    fun outreach(voter: SafeVoterRecord): NearbyOutreachRecord? {
        return outreachRecord(voter)
    }

    /**
     * Publishes rows in two passes. PREPARING rows go out first, and yield lets other work on the
     * dispatcher run. Then contact links are resolved and READY rows replace the placeholders by
     * voter id.
     */
    private suspend fun prepareBatch(
        batch: List<SafeVoterRecord>,
        append: Boolean,
        existingPeople: List<PersonEntry>,
        existingMatches: List<MatchResult>,
    ) {
        // An empty fresh page clears the rows. An empty appended page leaves them unchanged.
        if (batch.isEmpty()) {
            if (!append) preparedVoters = emptyList()
            return
        }

        val placeholders = batch.map { voter ->
            NearbyPreparedVoter(
                voter = voter,
                linkedContactId = null,
                outreach = outreachRecord(voter),
                rowState = RowState.PREPARING,
            )
        }
        // When appending, the existing rows are kept and the placeholders are added after them.
        preparedVoters = mergePreparedRows(
            existing = if (append) preparedVoters else emptyList(),
            incoming = placeholders,
        )
        yield()

        var reused = 0
        // A confirmed match wins over a name-and-address match with an existing person. reused
        // counts the voters that got either one.
        val readyRows = batch.map { voter ->
            val linkedId = resolveNearbyLinkedContactId(voter, existingMatches)
                ?: findExistingNearbyPersonEntry(voter, existingPeople)?.id
            if (linkedId != null) reused += 1
            NearbyPreparedVoter(
                voter = voter,
                linkedContactId = linkedId,
                outreach = outreachRecord(voter),
                rowState = RowState.READY,
            )
        }
        // When appending, preparedVoters already holds the placeholders, so each READY row takes
        // its placeholder's position.
        preparedVoters = mergePreparedRows(if (append) preparedVoters else emptyList(), readyRows)
        MobileLog.i(
            TAG,
            "nearby_rows_prepared",
            mapOf(
                "batch_size" to batch.size,
                "reused_contact_count" to reused,
                "prepared_count" to readyRows.size,
            )
        )
        MobileLog.i(
            TAG,
            "nearby_ui_refreshed",
            mapOf("visible_count" to preparedVoters.size)
        )
    }

    /**
     * Applies outreach embedded in search results. Each record is stored under the voter's current
     * key, and the voter's nearbyId is preferred over the record's. The store is read again for
     * every voter.
     */
    private fun mergeRemoteOutreach(batch: List<SafeVoterRecord>) {
        var changed = false
        val withRemoteOutreach = batch.count { it.nearbyOutreach != null }
        MobileLog.i(
            TAG,
            "nearby_merge_remote_outreach_start",
            mapOf(
                "total_voters" to batch.size,
                "voters_with_outreach" to withRemoteOutreach,
            )
        )
        for (voter in batch) {
            val remote = voter.nearbyOutreach ?: continue
            val key = nearbyVoterKey(voter)
            val incoming = remote.copy(
                voterKey = key,
                nearbyId = voter.nearbyId ?: remote.nearbyId,
            )
            val existing = NearbyOutreachStore.loadAll()[key]
            val shouldApply = shouldApplyNearbyOutreachRecord(existing, incoming)
            MobileLog.i(
                TAG,
                "nearby_merge_outreach_decision",
                mapOf(
                    "voter_key_hash" to MobileLog.hash(key),
                    "remote_version" to incoming.surveyVersion,
                    "remote_updated_at_ms" to incoming.updatedAtEpochMs,
                    "remote_outcome" to incoming.contactOutcome,
                    "local_version" to existing?.surveyVersion,
                    "local_updated_at_ms" to existing?.updatedAtEpochMs,
                    "accepted" to shouldApply,
                )
            )
            if (shouldApply) {
                NearbyOutreachStore.save(incoming)
                changed = true
            }
        }
        // Right after a fresh search the rows are still empty, so only the map changes here and
        // prepareBatch picks the records up.
        if (changed) {
            outreachByVoterKey = NearbyOutreachStore.loadAll()
            if (preparedVoters.isNotEmpty()) {
                preparedVoters = preparedVoters.map { row ->
                    row.copy(outreach = outreachRecord(row.voter))
                }
            }
        }
        MobileLog.i(
            TAG,
            "nearby_merge_remote_outreach_complete",
            mapOf("changed" to changed, "store_size" to outreachByVoterKey.size)
        )
    }

    /**
     * LinkedHashMap keeps the first position of each id while a later row replaces its content.
     * existing [a, b] with incoming [b', c] gives [a, b', c]. Within incoming, the last row for an
     * id wins.
     */
    private fun mergePreparedRows(
        existing: List<NearbyPreparedVoter>,
        incoming: List<NearbyPreparedVoter>,
    ): List<NearbyPreparedVoter> {
        val merged = LinkedHashMap<String, NearbyPreparedVoter>()
        for (row in existing) merged[row.voter.id] = row
        for (row in incoming) merged[row.voter.id] = row
        return merged.values.toList()
    }

    /**
     * STARRED needs isTarget to be exactly true, so a null isTarget is excluded. DEMOCRATS matches
     * any trimmed party value that starts with "D" or "d", such as "Dem" or " D".
     */
    private fun matchesFilter(row: NearbyPreparedVoter): Boolean {
        return when (filterMode) {
            FilterMode.EVERYONE -> true
            FilterMode.STARRED -> row.voter.isTarget == true
            FilterMode.DEMOCRATS -> row.voter.partyAffiliation.trim().startsWith("D", ignoreCase = true)
        }
    }

    // ── Enums ───────────────────────────────────────────────────────────────

    enum class ViewMode(val label: String) {
        MAP("Map"),
        LIST("List"),
    }

    enum class FilterMode(val label: String) {
        /**
         * STARRED is shown to users as "Target".
         */
        STARRED("Target"),
        DEMOCRATS("Democrats"),
        EVERYONE("Everyone"),
    }

    /**
     * One display row: the voter, an optional contact id, an optional outreach record, and whether
     * contact lookup has finished.
     */
    data class NearbyPreparedVoter(
        val voter: SafeVoterRecord,
        val linkedContactId: String? = null,
        val outreach: NearbyOutreachRecord? = null,
        val rowState: RowState = RowState.READY,
    )

    /**
     * PREPARING marks the placeholder rows that prepareBatch publishes before links are resolved.
     */
    enum class RowState {
        PREPARING,
        READY,
    }
}

/**
 * The lookbehind takes the digits right after "Survey v" and rebuilds the string from them, so
 * "Survey v3" gives "Survey v4" and "Door Survey v2 draft" gives "Survey v3". Null, no match, or
 * digits too large for an Int fall back to NEARBY_SURVEY_VERSION.
 */
fun incrementSurveyVersion(current: String?): String = current
    ?.let { activeVersion ->
        "(?<=Survey v)\\d+".toRegex().find(activeVersion)?.value?.toIntOrNull()?.let { number ->
            "Survey v${number + 1}"
        } ?: NEARBY_SURVEY_VERSION
    } ?: NEARBY_SURVEY_VERSION

/**
 * With bump off, the current version is kept, or NEARBY_SURVEY_VERSION is used when there is none.
 */
fun resolveNearbySurveyVersion(current: String?, bump: Boolean): String =
    if (bump) incrementSurveyVersion(current) else current ?: NEARBY_SURVEY_VERSION

/** Returns the id of the person confirmed as matching this voter, if any. */
fun resolveNearbyLinkedContactId(
    voter: SafeVoterRecord,
    existingMatches: List<MatchResult>,
): String? = existingMatches
    .firstOrNull { match ->
        match.status == MatchStatus.CONFIRMED && match.bestMatch?.id == voter.id
    }
    ?.personEntry
    ?.id

/** Matches on trimmed, case-insensitive first name, last name, address and zip. */
fun findExistingNearbyPersonEntry(
    voter: SafeVoterRecord,
    existingPeople: List<PersonEntry>,
): PersonEntry? = existingPeople.firstOrNull { person ->
    person.firstName.trim().equals(voter.firstName.trim(), ignoreCase = true) &&
        person.lastName.trim().equals(voter.lastName.trim(), ignoreCase = true) &&
        (person.address ?: "").trim().equals(voter.residentialAddress.trim(), ignoreCase = true) &&
        (person.zip ?: "").trim().equals(voter.zip.trim(), ignoreCase = true)
}

/** Normalizes an outreach method to its wire value, mapping in-person spellings to one-on-one. */
fun serializableOutreachMethod(method: String?): String? = method
    ?.trim()
    ?.lowercase()
    ?.let { normalized ->
        if (normalized == "in_person" || normalized == "in-person") {
            // For example " In-Person " is trimmed and lowercased to "in-person" and sent as the
            // one-on-one value.
            OutreachMethod.ONE_ON_ONE.value
        } else {
            // A value that matches no OutreachMethod gives null, so the request carries no
            // outreach method.
            OutreachMethod.entries.find { it.value == normalized }?.value
        }
    }
