/*
 * Holds the Contacts screen's state as Compose snapshot lists of person entries, match results and
 * action plan items, all keyed by an id string, and keeps them in step with the server through
 * three repositories. Most writes change the local lists first and then call the API in
 * viewModelScope. If that call fails, they set error and reload. The reload merges server data
 * over the current lists by id instead of replacing them. Derived state recomputes from these
 * lists, and the top-level functions decide which neighbours are shown and perform the id-keyed
 * merge.
 */
package com.drarirel.app.viewmodels

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarirel.app.models.ActionPlanItem
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.MatchResult
import com.drarirel.app.models.MatchStatus
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.models.SafeVoterRecord
import com.drarirel.app.models.SegmentedResults
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.services.api.CreateContactBody
import com.drarirel.app.services.api.UpdateActionBody
import com.drarirel.app.services.repositories.CanvassRepository
import com.drarirel.app.services.repositories.ContactRepository
import com.drarirel.app.services.repositories.MatchRepository
import com.drarirel.app.util.MobileLog
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * ViewModel for the Contacts tab.
 * Manages contacts, match results, action plan state and filtering.
 */
class ContactsViewModel : ViewModel() {

    /**
     * Tag passed to every MobileLog call in this class.
     */
    companion object {
        private const val TAG = "ContactsVM"
    }

    // ── State ───────────────────────────────────────────────────────────────────

    var personEntries: List<PersonEntry> by mutableStateOf(emptyList())
        private set

    /**
     * Looked up by MatchResult.id using the same contact id as PersonEntry.id, so one id string
     * links a person, its match result and its action item.
     */
    var matchResults: List<MatchResult> by mutableStateOf(emptyList())
        private set

    /**
     * An item exists only after the server returns one or updateAction creates it locally, so
     * actionItem can return null for a known person.
     */
    var actionPlanState: List<ActionPlanItem> by mutableStateOf(emptyList())
        private set

    var isLoading: Boolean by mutableStateOf(false)
        private set

    /**
     * Set after the first loadContacts run, whether it succeeded or failed, but not after a
     * cancelled run; clearAllState leaves it unchanged.
     */
    var hasLoadedOnce: Boolean by mutableStateOf(false)
        private set

    /**
     * Holds the last failure message; loads and matching runs clear it when they start, but
     * successful writes leave it set.
     */
    var error: String? by mutableStateOf(null)
        private set

    /**
     * Result of runMatching for a banner. MissingState means the state code was not two
     * characters, and NoUnmatched means every person already has a CONFIRMED result.
     */
    sealed class MatchingFeedback {
        data class Success(val matched: Int, val total: Int) : MatchingFeedback()
        data class Error(val message: String) : MatchingFeedback()
        data object MissingState : MatchingFeedback()
        data object NoUnmatched : MatchingFeedback()
    }

    /**
     * Null before any run, during a run and after clearMatchingResult.
     */
    var matchingResult: MatchingFeedback? by mutableStateOf(null)
        private set

    // ── Derived state ───────────────────────────────────────────────────────────

    val segmentedResults: SegmentedResults by derivedStateOf {
        // Recomputed only when matchResults is replaced, since every write here assigns a new
        // list.
        SegmentedResults.fromResults(matchResults)
    }

    /**
     * Reads both personEntries and actionPlanState through actionItem, so replacing either list
     * recomputes it; each person does a linear search of the action plan.
     */
    val visiblePeopleEntries: List<PersonEntry> by derivedStateOf {
        personEntries.filter { person ->
            shouldShowInPeopleList(person, actionItem(person.id))
        }
    }

    // ── Computed ────────────────────────────────────────────────────────────────

    val totalContacted: Int get() = actionPlanState.count { it.contacted }

    /**
     * Counts only visible entries, so a hidden neighbour is not counted here even though
     * totalContacted may count it.
     */
    val rolodexedCount: Int get() = visiblePeopleEntries.size

    val conversationsCount: Int
        get() {
            // Reads the cache version; the value itself is unused
            CanvassRepository.cacheVersion
            // Example: 3 action items marked contacted, plus cached households with 2 SUPPORTER
            // and 1 UNDECIDED status, gives 6.
            return totalContacted + canvassReachedCount()
        }

    val totalSupporters: Int get() =
        actionPlanState.count { it.contactOutcome == ContactOutcome.SUPPORTER }

    val hasUnmatchedContacts: Boolean get() =
        matchResults.any {
            // True while any result still awaits a decision; a list holding only CONFIRMED results
            // gives false.
            it.status == MatchStatus.PENDING ||
            it.status == MatchStatus.UNMATCHED ||
            it.status == MatchStatus.AMBIGUOUS
        }

    // ── Repositories ────────────────────────────────────────────────────────────

    private val contactRepo = ContactRepository()
    private val matchRepo = MatchRepository()
    private val canvassRepo = CanvassRepository()

    // ── Load contacts ───────────────────────────────────────────────────────────

    /**
     * Loads contacts from the API, setting isLoading while fetching.
     * Replaces the local lists with the server data.
     */
    fun loadContacts() {
        // Runs in viewModelScope, so the fetch is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                val response = contactRepo.fetchContacts()
                // Merging into an empty list replaces local state with the server's, but duplicate
                // ids in the response collapse to the last occurrence at the first one's position.
                personEntries = mergePersonEntriesById(emptyList(), response.personEntries)
                matchResults = mergeMatchResultsById(emptyList(), response.matchResults)
                actionPlanState = mergeActionPlanItemsById(emptyList(), response.actionPlanState)
                MobileLog.i(
                    TAG,
                    "contacts_loaded",
                    mapOf(
                        "operation" to "load_contacts",
                        "result_count" to response.personEntries.size,
                        "match_result_count" to response.matchResults.size,
                        "action_plan_count" to response.actionPlanState.size,
                        "sync_status" to "success"
                    )
                )
            } catch (e: CancellationException) {
                // Catching cancellation before Exception lets it propagate; isLoading is reset
                // here because the trailing reset is skipped, and hasLoadedOnce stays unchanged.
                isLoading = false
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Unknown error"
                MobileLog.e(
                    TAG,
                    "contacts_load_failed",
                    mapOf(
                        "operation" to "load_contacts",
                        "sync_status" to "failed",
                        "failure_category" to "fetch_failed",
                        "error_code" to MobileLog.errorCode(e)
                    ),
                    e
                )
            }
            // Reached after success or an ordinary failure, so the UI can tell a failed or empty
            // first load from one that has not run yet.
            isLoading = false
            hasLoadedOnce = true
        }
    }

    // ── Add contact ─────────────────────────────────────────────────────────────

    /**
     * Adds a contact via the API. Returns the new contact's ID on success,
     * or null if the request failed.
     */
    suspend fun addContact(
        firstName: String,
        lastName: String,
        phone: String? = null,
        address: String? = null,
        city: String? = null,
        zip: String? = null,
        age: Int? = null,
        gender: String? = null,
        category: RelationshipCategory,
        contactOutcome: String? = null,
        volunteerInterest: String? = null,
        entryMethod: String? = null
    ): String? {
        // ageRange is always sent as null, and category is sent as its value string rather than
        // the enum.
        val payload = CreateContactBody(
            firstName = firstName,
            lastName = lastName,
            phone = phone,
            address = address,
            city = city,
            zip = zip,
            age = age,
            ageRange = null,
            gender = gender,
            category = category.value,
            contactOutcome = contactOutcome,
            volunteerInterest = volunteerInterest,
            entryMethod = entryMethod
        )
        try {
            val newContact = contactRepo.createContact(payload)
            // Only personEntries gains the new contact, appended at the end or replacing an entry
            // with the same id; it has no match result or action item yet.
            personEntries = mergePersonEntriesById(personEntries, listOf(newContact))
            return newContact.id
        } catch (e: Exception) {
            // isLoading is not touched, and the caller sees failure only as a null return.
            error = e.message ?: "Unknown error"
        }
        return null
    }

    /**
     * Creates a contact and then logs it as contacted with a SUPPORTER outcome. It returns false
     * if either step fails and true only when both are saved.
     */
    suspend fun addContactAndMarkSupporter(
        firstName: String,
        lastName: String,
        phone: String? = null,
        address: String? = null,
        city: String? = null,
        zip: String? = null,
        age: Int? = null,
        gender: String? = null,
        category: RelationshipCategory
    ): Boolean {
        // A failed creation has already set error, so this returns without calling updateAction.
        val contactId = addContact(
            firstName = firstName,
            lastName = lastName,
            phone = phone,
            address = address,
            city = city,
            zip = zip,
            age = age,
            gender = gender,
            category = category
        ) ?: return false
        // The new id has no action item or match result yet, so updateAction builds an UNMATCHED
        // MatchResult from the entry that addContact just merged in.
        val supporterSaved = updateAction(
            contactId = contactId,
            contacted = true,
            contactOutcome = ContactOutcome.SUPPORTER
        )
        if (supporterSaved) {
            // Reload only on success, because updateAction already reloads when it fails.
            loadContactsSuspending()
        }
        return supporterSaved
    }

    // ── Update action ───────────────────────────────────────────────────────────

    /**
     * Updates an action plan entry via the API.
     *
     * Updates local state immediately but NEVER overwrites existing action plan
     * data with nulls.
     */
    suspend fun updateAction(
        contactId: String,
        contacted: Boolean? = null,
        outreachMethod: OutreachMethod? = null,
        contactOutcome: ContactOutcome? = null,
        notes: String? = null,
        volunteerInterest: VolunteerInterest? = null,
        surveyResponses: Map<String, String>? = null,
        followUpDate: String? = null
    ): Boolean {
        // Enums become wire strings; volunteerInterest is sent as its lowercased constant name,
        // while the other enums use their value property.
        val payload = UpdateActionBody(
            contacted = contacted,
            outreachMethod = outreachMethod?.value,
            contactOutcome = contactOutcome?.value,
            notes = notes,
            volunteerInterest = volunteerInterest?.name?.lowercase(),
            surveyResponses = surveyResponses,
            followUpDate = followUpDate
        )

        // Optimistic local update — PATCH semantics: only override provided fields
        val existingItem = actionPlanState.find { it.id == contactId }
        // Both lookups are needed only when no action item exists yet, to build one.
        val existingMatch = matchResults.find { it.id == contactId }
        val existingPerson = personEntries.find { it.id == contactId }
        // Follows PATCH semantics: only non-null arguments overwrite fields. For example, an item
        // with notes "called" and contacted false, updated with contacted = true, keeps its notes.
        // A field therefore can never be cleared to null through this method.
        actionPlanState = if (existingItem != null) {
            actionPlanState.map { item ->
                if (item.id == contactId) {
                    var updated = item
                    if (contacted != null) updated = updated.copy(contacted = contacted)
                    if (outreachMethod != null) updated = updated.copy(outreachMethod = outreachMethod)
                    if (contactOutcome != null) updated = updated.copy(contactOutcome = contactOutcome)
                    if (notes != null) updated = updated.copy(notes = notes)
                    if (volunteerInterest != null) updated = updated.copy(volunteerInterest = volunteerInterest)
                    if (surveyResponses != null) updated = updated.copy(surveyResponses = surveyResponses)
                    if (followUpDate != null) updated = updated.copy(followUpDate = followUpDate)
                    updated
                } else item
            }
        } else {
            // Prefers the existing match result and otherwise wraps the person entry as UNMATCHED.
            // If neither exists, no local item is added, but the server call still runs.
            val matchResult = existingMatch ?: existingPerson?.let {
                MatchResult(personEntry = it, status = MatchStatus.UNMATCHED)
            }
            if (matchResult != null) {
                actionPlanState + ActionPlanItem(
                    matchResult = matchResult,
                    contacted = contacted ?: false,
                    outreachMethod = outreachMethod,
                    contactOutcome = contactOutcome,
                    followUpDate = followUpDate,
                    notes = notes,
                    volunteerInterest = volunteerInterest,
                    surveyResponses = surveyResponses
                )
            } else {
                actionPlanState
            }
        }

        // Persist to server
        try {
            contactRepo.updateAction(contactId, payload)
            return true
        } catch (e: Exception) {
            // The optimistic change is not rolled back directly; the reload merges server items
            // over local ones by id, so a locally created item the server does not return remains.
            error = e.message ?: "Unknown error"
            // Reload from the server on failure
            loadContactsSuspending()
            return false
        }
    }

    // ── Delete contact ──────────────────────────────────────────────────────────

    /**
     * Deletes a contact, locally first (optimistic) then via the API.
     */
    fun deleteContact(contactId: String) {
        // Optimistic local update
        val updatedEntries = personEntries.filter { it.id != contactId }
        // Each list is filtered independently, so a contact present in only some of them is still
        // removed everywhere.
        val updatedMatches = matchResults.filter { it.id != contactId }
        val updatedPlan = actionPlanState.filter { it.id != contactId }
        personEntries = updatedEntries
        matchResults = updatedMatches
        actionPlanState = updatedPlan

        // Persist to server — reload on failure
        viewModelScope.launch {
            try {
                // No reload follows a successful delete; the optimistic removal stands.
                contactRepo.deleteContact(contactId)
            } catch (e: Exception) {
                error = e.message ?: "Unknown error"
                // The reload merges server lists into the already-filtered ones, so a contact the
                // server still returns appears again.
                loadContactsSuspending()
            }
        }
    }

    // ── Update person ───────────────────────────────────────────────────────────

    /** Updates a single person entry locally (name, address, etc). */
    fun updatePerson(
        contactId: String,
        firstName: String,
        lastName: String,
        phone: String?,
        address: String?,
        city: String?,
        zip: String?
    ) {
        // Only local state changes here; no API call is made, and the next load or reload replaces
        // this entry with the server's copy of the same id. An unknown id changes nothing.
        personEntries = personEntries.map { entry ->
            if (entry.id == contactId) {
                entry.copy(
                    firstName = firstName,
                    lastName = lastName,
                    phone = phone,
                    address = address,
                    city = city,
                    zip = zip
                )
            } else entry
        }
    }

    // ── Run matching ────────────────────────────────────────────────────────────

    /**
     * Finds unmatched contacts and runs voter file matching.
     */
    fun runMatching(state: String) {
        // For example, " ca " becomes "CA", while "Calif" has length 5 and gives MissingState.
        // Only the length is checked, not the letters.
        val trimmedState = state.trim().uppercase()
        if (trimmedState.length != 2) {
            matchingResult = MatchingFeedback.MissingState
            return
        }

        // Includes people with no result or a PENDING, UNMATCHED or AMBIGUOUS one, so ambiguous
        // matches are sent again on every run.
        val unmatched = personEntries.filter { person ->
            matchResults.none { it.personEntry.id == person.id && it.status == MatchStatus.CONFIRMED }
        }
        if (unmatched.isEmpty()) {
            matchingResult = MatchingFeedback.NoUnmatched
            return
        }

        // Set before launching, so the loading indicator appears and any old banner disappears at
        // once.
        isLoading = true
        error = null
        matchingResult = null

        viewModelScope.launch {
            try {
                val response = matchRepo.runMatching(unmatched, trimmedState)
                // AMBIGUOUS counts as matched. For example, with 5 people sent and results of 2
                // CONFIRMED, 1 AMBIGUOUS and 2 UNMATCHED, this gives Success(matched = 3, total =
                // 5).
                val matched = response.results.count { result ->
                    result.status == MatchStatus.CONFIRMED || result.status == MatchStatus.AMBIGUOUS
                }
                // matchResults is read after the request returns, so changes made meanwhile are
                // kept; each returned result replaces the one with its id or is appended.
                val updatedMatches = matchResults.toMutableList()
                for (result in response.results) {
                    val index = updatedMatches.indexOfFirst { it.id == result.id }
                    if (index >= 0) {
                        updatedMatches[index] = result
                    } else {
                        updatedMatches.add(result)
                    }
                }
                matchResults = updatedMatches
                matchingResult = MatchingFeedback.Success(matched = matched, total = unmatched.size)
            } catch (e: Exception) {
                error = e.message ?: "Unknown error"
                // The banner and error carry the same message.
                matchingResult = MatchingFeedback.Error(error ?: "Unknown error")
            }
            isLoading = false
        }
    }

    /** Clears the matching result banner. */
    fun clearMatchingResult() {
        matchingResult = null
    }

    /** Clears all contact state. */
    fun clearAllState() {
        // hasLoadedOnce is not reset, so the UI still treats data as loaded once.
        personEntries = emptyList()
        matchResults = emptyList()
        actionPlanState = emptyList()
        isLoading = false
        error = null
        matchingResult = null
    }

    // ── Confirm / reject matches ────────────────────────────────────────────────

    /**
     * Confirms a match result and selects a specific candidate by index.
     * Updates the match status locally and persists to the server.
     */
    fun confirmMatch(personId: String, selectedIndex: Int) {
        // Update locally
        val updatedMatches = matchResults.map { result ->
            if (result.id == personId) {
                // The status becomes CONFIRMED whatever the index; only bestMatch depends on it.
                var updated = result.copy(
                    status = MatchStatus.CONFIRMED,
                    userConfirmed = true
                )
                // An out-of-range index still marks the match CONFIRMED but keeps the previous
                // bestMatch. A negative index would throw here.
                if (selectedIndex < result.candidates.size) {
                    // bestMatch takes the chosen candidate's voter record, so
                    // findExistingContactForVoter can later find this contact by that voter's id.
                    val chosen = result.candidates[selectedIndex]
                    updated = updated.copy(
                        bestMatch = chosen.voterRecord
                    )
                }
                updated
            } else result
        }
        matchResults = updatedMatches

        // Persist to server
        viewModelScope.launch {
            try {
                // The server receives the raw index, even one the local update ignored.
                contactRepo.confirmMatch(personId, "confirmed", selectedIndex)
            } catch (e: Exception) {
                error = e.message ?: "Unknown error"
                loadContactsSuspending()
            }
        }
    }

    /** Rejects a potential match and persists to the server. */
    fun rejectMatch(personId: String) {
        // Update locally
        val updatedMatches = matchResults.map { result ->
            if (result.id == personId) {
                // Only the status changes; bestMatch, candidates and userConfirmed keep their
                // values.
                result.copy(status = MatchStatus.UNMATCHED)
            } else result
        }
        matchResults = updatedMatches

        // Persist to server
        viewModelScope.launch {
            try {
                // Rejection reuses the confirm endpoint with the "unmatched" status and no index.
                contactRepo.confirmMatch(personId, "unmatched", null)
            } catch (e: Exception) {
                error = e.message ?: "Unknown error"
                loadContactsSuspending()
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    /** Returns the action plan item for a contact, or null if none exists. */
    fun actionItem(personId: String): ActionPlanItem? =
        actionPlanState.find { it.id == personId }

    /** Returns the match result for a contact, or null if none exists. */
    fun matchResult(personId: String): MatchResult? =
        matchResults.find { it.id == personId }

    /**
     * Applies the same rule as visiblePeopleEntries to one person, reading the current action
     * plan.
     */
    fun isVisiblePeopleEntry(person: PersonEntry): Boolean =
        shouldShowInPeopleList(person, actionItem(person.id))

    /**
     * A contact with no action item has no logged outreach.
     */
    fun hasMeaningfulLoggedOutreach(contactId: String): Boolean {
        val item = actionItem(contactId) ?: return false
        return hasMeaningfulLoggedOutreach(item)
    }

    /**
     * Takes the first CONFIRMED result whose best match has this voter's id. A hidden neighbour
     * returns null even when it is matched.
     */
    fun findExistingContactForVoter(voter: SafeVoterRecord): PersonEntry? =
        matchResults.find {
            it.status == MatchStatus.CONFIRMED && it.bestMatch?.id == voter.id
        }?.personEntry?.takeIf(::isVisiblePeopleEntry)

    fun findPersonEntryById(contactId: String): PersonEntry? =
        personEntries.find { it.id == contactId }

    /**
     * Unlike isVisiblePeopleEntry, this checks the derived list, so it needs only an id.
     */
    fun isVisiblePeopleContactId(contactId: String): Boolean =
        visiblePeopleEntries.any { it.id == contactId }

    /**
     * Changes local state only. With the default "nearby", a NEIGHBORS entry passes
     * shouldShowInPeopleList and joins visiblePeopleEntries.
     */
    fun promoteContactToPeopleList(contactId: String, entryMethod: String = "nearby") {
        personEntries = personEntries.map { entry ->
            if (entry.id == contactId) entry.copy(entryMethod = entryMethod) else entry
        }
    }

    /**
     * Counts households with a recorded conversation outcome; other statuses are excluded, and a
     * missing cache counts as 0.
     */
    private fun canvassReachedCount(): Int =
        canvassRepo.loadCachedHouseholds()?.count {
            it.canvassStatus == CanvassStatus.SUPPORTER ||
            it.canvassStatus == CanvassStatus.UNDECIDED ||
            it.canvassStatus == CanvassStatus.NOT_SUPPORTER
        } ?: 0

    /**
     * Unlike loadContacts, this merges into the current lists, sets neither hasLoadedOnce nor a
     * success log, and is awaited by the write paths that call it.
     */
    private suspend fun loadContactsSuspending() {
        isLoading = true
        error = null
        try {
            val response = contactRepo.fetchContacts()
            // Server items win for shared ids, and local items the server did not return are kept.
            personEntries = mergePersonEntriesById(personEntries, response.personEntries)
            matchResults = mergeMatchResultsById(matchResults, response.matchResults)
            actionPlanState = mergeActionPlanItemsById(actionPlanState, response.actionPlanState)
        } catch (e: Exception) {
            error = e.message ?: "Unknown error"
            MobileLog.e(
                TAG,
                "contacts_reload_failed",
                mapOf(
                    "operation" to "reload_contacts",
                    "sync_status" to "failed",
                    "failure_category" to "fetch_failed",
                    "error_code" to MobileLog.errorCode(e)
                ),
                e
            )
        }
        isLoading = false
    }
}

/**
 * Every non-neighbour category is shown. A neighbour is shown only if it was added as "nearby" (in
 * any letter case) or has logged outreach. For example, a NEIGHBORS entry with entryMethod
 * "manual" and no action item is hidden, and it becomes shown after updateAction saves notes.
 */
fun shouldShowInPeopleList(
    person: PersonEntry,
    actionItem: ActionPlanItem?
): Boolean {
    if (person.category != RelationshipCategory.NEIGHBORS) {
        return true
    }

    if (person.entryMethod.equals("nearby", ignoreCase = true)) {
        return true
    }

    return if (actionItem != null) hasMeaningfulLoggedOutreach(actionItem) else false
}

/**
 * Any single field beyond the defaults counts. Whitespace-only notes or dates, and an empty survey
 * map, do not.
 */
fun hasMeaningfulLoggedOutreach(action: ActionPlanItem): Boolean {
    return action.contacted ||
        action.outreachMethod != null ||
        action.contactOutcome != null ||
        action.volunteerInterest != null ||
        !action.followUpDate.isNullOrBlank() ||
        !action.notes.isNullOrBlank() ||
        !action.surveyResponses.isNullOrEmpty()
}

/**
 * The typed wrappers pass each model's id property as the merge key.
 */
fun mergePersonEntriesById(
    existing: List<PersonEntry>,
    incoming: List<PersonEntry>
): List<PersonEntry> = mergeById(existing, incoming, PersonEntry::id)

fun mergeMatchResultsById(
    existing: List<MatchResult>,
    incoming: List<MatchResult>
): List<MatchResult> = mergeById(existing, incoming, MatchResult::id)

fun mergeActionPlanItemsById(
    existing: List<ActionPlanItem>,
    incoming: List<ActionPlanItem>
): List<ActionPlanItem> = mergeById(existing, incoming, ActionPlanItem::id)

/**
 * Later items overwrite earlier ones with the same id, keeping the first position. For example,
 * existing [A1, B1] with incoming [B2, C2] gives [A1, B2, C2].
 */
private fun <T> mergeById(
    existing: List<T>,
    incoming: List<T>,
    idSelector: (T) -> String
): List<T> {
    // Sized for the worst case, where no ids overlap.
    val merged = LinkedHashMap<String, T>(existing.size + incoming.size)
    existing.forEach { item ->
        merged[idSelector(item)] = item
    }
    incoming.forEach { item ->
        merged[idSelector(item)] = item
    }
    return merged.values.toList()
}
