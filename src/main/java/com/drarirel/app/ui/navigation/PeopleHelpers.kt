package com.drarirel.app.ui.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarirel.app.models.ActionPlanItem as ModelActionPlanItem
import com.drarirel.app.models.ContactOutcome as ModelContactOutcome
import com.drarirel.app.models.MatchResult as ModelMatchResult
import com.drarirel.app.models.MatchStatus as ModelMatchStatus
import com.drarirel.app.models.OutreachMethod as ModelOutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.models.SafeVoterRecord as ModelSafeVoterRecord
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.contacts.ActionPlanItem
import com.drarirel.app.ui.contacts.ConfidenceLevel
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.MatchCandidate
import com.drarirel.app.ui.contacts.MatchResult
import com.drarirel.app.ui.contacts.MatchStatus
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.ui.contacts.VoteHistoryEntry
import com.drarirel.app.ui.contacts.VoterSegment
import com.drarirel.app.ui.nearby.NearbyDetailSelection
import com.drarirel.app.ui.nearby.NearbyOutreachDraft
import com.drarirel.app.ui.nearby.NearbyVoterRowModel
import com.drarirel.app.util.HapticManager
import com.drarirel.app.util.NearbyOutreachRecord
import com.drarirel.app.util.NearbyOutreachStore
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel
import com.drarirel.app.viewmodels.findExistingNearbyPersonEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Model ↔ UI conversions used by the People and Nearby screens ─────────────

/** The voter as the People screens show it; names and address stay as the voter file has them. */
fun ModelSafeVoterRecord.modelVoterToUi(): SafeVoterRecord = SafeVoterRecord(
    id = id,
    nearbyId = nearbyId,
    firstName = firstName,
    lastName = lastName,
    fullName = fullName,
    residentialAddress = residentialAddress,
    city = city,
    state = state,
    zip = zip,
    partyAffiliation = partyAffiliation,
    birthYear = birthYear,
    phone = phone,
    gender = gender,
    lat = lat,
    lng = lng,
    isTarget = isTarget,
    voteHistory = voteHistory.map { (election, voted) -> VoteHistoryEntry(election, voted) },
)

/** Back to the model record, with the vote history as the file's codes ("Y" for voted). */
fun SafeVoterRecord.uiVoterToModel(): ModelSafeVoterRecord {
    fun voted(election: String) = if (voteHistory.any { it.election == election && it.voted }) "Y" else ""
    return ModelSafeVoterRecord(
        nearbyId = nearbyId,
        firstName = firstName,
        lastName = lastName,
        birthYear = birthYear,
        gender = gender,
        residentialAddress = residentialAddress,
        city = city,
        state = state,
        zip = zip,
        partyAffiliation = partyAffiliation,
        vh2024G = voted("2024 General"),
        vh2022G = voted("2022 General"),
        vh2020G = voted("2020 General"),
        vh2024P = voted("2024 Primary"),
        vh2022P = voted("2022 Primary"),
        vh2020P = voted("2020 Primary"),
        lat = lat,
        lng = lng,
        phone = phone,
        isTarget = isTarget,
    )
}

/** UI and model enums are matched by constant name; PENDING has no UI twin and shows as unmatched. */
fun ModelMatchResult.modelMatchToUi(): MatchResult = MatchResult(
    id = id,
    personEntry = personEntry,
    status = MatchStatus.entries.firstOrNull { it.name == status.name } ?: MatchStatus.UNMATCHED,
    segment = segment?.let { s -> VoterSegment.entries.firstOrNull { it.name == s.name } },
    bestMatch = bestMatch?.modelVoterToUi(),
    candidates = candidates.map { c ->
        MatchCandidate(
            voterRecord = c.voterRecord.modelVoterToUi(),
            score = c.score,
            confidenceLevel = ConfidenceLevel.entries.firstOrNull { it.name == c.confidenceLevel.name } ?: ConfidenceLevel.LOW,
            matchedOn = c.matchedOn,
            aiReasoning = c.aiReasoning,
        )
    },
)

/** Calls and texts map one to one; a 1-on-1 is IN_PERSON on screen. */
fun uiOutreachMethodToModel(method: OutreachMethod?): ModelOutreachMethod? = when (method) {
    OutreachMethod.CALL -> ModelOutreachMethod.CALL
    OutreachMethod.TEXT -> ModelOutreachMethod.TEXT
    OutreachMethod.IN_PERSON -> ModelOutreachMethod.ONE_ON_ONE
    OutreachMethod.SOCIAL, null -> null
}

/** The method's wire value as a nearby outreach record keeps it ("call", "text", "one-on-one", "social"). */
fun uiOutreachMethodToRecordValue(method: OutreachMethod?): String? =
    uiOutreachMethodToModel(method)?.value ?: method?.name?.lowercase()

fun modelActionToUi(action: ModelActionPlanItem): ActionPlanItem = ActionPlanItem(
    id = action.id,
    contactId = action.id,
    contacted = action.contacted,
    outreachMethod = when (action.outreachMethod) {
        ModelOutreachMethod.CALL -> OutreachMethod.CALL
        ModelOutreachMethod.TEXT -> OutreachMethod.TEXT
        ModelOutreachMethod.ONE_ON_ONE -> OutreachMethod.IN_PERSON
        null -> null
    },
    contactOutcome = action.contactOutcome?.let { o -> ContactOutcome.entries.firstOrNull { it.name == o.name } },
    notes = action.notes,
    volunteerInterest = action.volunteerInterest,
    surveyResponses = action.surveyResponses,
    followUpDate = action.followUpDate,
    matchResult = action.matchResult.modelMatchToUi(),
)

/** A voter's nearby outreach as an action item, for a voter who isn't a contact yet; null without one. */
fun nearbyOutreachToUiAction(voter: SafeVoterRecord, record: NearbyOutreachRecord?): ActionPlanItem? {
    if (record == null) return null
    val draft = NearbyOutreachDraft.fromRecord(record)
    return ActionPlanItem(
        id = voter.id,
        contactId = voter.id,
        contacted = record.contacted,
        outreachMethod = draft.outreachMethod,
        contactOutcome = draft.contactOutcome
            ?: ModelContactOutcome.entries.firstOrNull { it.value == record.contactOutcome }
                ?.let { o -> ContactOutcome.entries.firstOrNull { it.name == o.name } },
        notes = record.notes,
        volunteerInterest = draft.volunteerInterest,
        surveyResponses = record.surveyResponses.takeIf { it.isNotEmpty() },
        followUpDate = record.followUpDate,
    )
}

// ── Contacts linked to nearby voters ──────────────────────────────────────────

/** The voter a contact is confirmed as, when that voter came from the nearby search. */
private fun linkedNearbyVoter(contactsVM: ContactsViewModel, entry: PersonEntry): ModelSafeVoterRecord? =
    contactsVM.matchResult(entry.id)
        ?.takeIf { it.status == ModelMatchStatus.CONFIRMED }
        ?.bestMatch
        ?.takeIf { !it.nearbyId.isNullOrBlank() }

fun nearbyOutreachRecordForContact(contactsVM: ContactsViewModel, entry: PersonEntry): NearbyOutreachRecord? =
    linkedNearbyVoter(contactsVM, entry)?.let { NearbyOutreachStore.load(it) }

/** Outreach logged on a contact is copied to the nearby record of the voter the contact is. */
fun syncLinkedNearbyOutreachForContact(
    contactsVM: ContactsViewModel,
    nearbyVM: NearbyViewModel,
    entry: PersonEntry,
    contacted: Boolean,
    methodValue: String?,
    outcome: ModelContactOutcome?,
    notes: String?,
    interest: VolunteerInterest?,
    survey: Map<String, String>?,
    followUp: String?,
) {
    val voter = linkedNearbyVoter(contactsVM, entry) ?: return
    nearbyVM.saveNearbyOutreach(voter, contacted, methodValue, outcome?.value, notes, interest?.name, survey, followUp)
}

/** The contact this voter already is in People, or a new contact for them; null when it can't be made. */
internal suspend fun ensureNearbyContactExists(
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
    voter: SafeVoterRecord,
): String? {
    val model = voter.uiVoterToModel()
    contactsVM.findExistingContactForVoter(model)?.let { return it.id }
    findExistingNearbyPersonEntry(model, contactsVM.personEntries)?.let { return it.id }
    nearbyVM.preparedVoters.firstOrNull { it.voter.id == voter.id }?.linkedContactId
        ?.takeIf { contactsVM.findPersonEntryById(it) != null }
        ?.let { return it }
    val created = contactsVM.addContact(
        firstName = voter.firstName,
        lastName = voter.lastName,
        phone = voter.phone,
        address = voter.residentialAddress,
        city = voter.city,
        zip = voter.zip,
        category = RelationshipCategory.NEIGHBORS,
        entryMethod = "nearby",
    )
    if (created == null) nearbyVM.reportNearbyContactAddFailed("Couldn't add ${voter.fullName} to People. Please try again.")
    return created
}

/**
 * Brings a nearby voter's outreach into People: the voter's contact (made if needed) gets the
 * same outreach logged and is linked to the voter. One bridge per voter at a time; returns the
 * contact's id, or null when nothing was saved.
 */
internal suspend fun bridgeNearbyOutreachToPeople(
    voterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
    voter: SafeVoterRecord,
    contacted: Boolean = true,
    method: ModelOutreachMethod? = null,
    outcome: ModelContactOutcome? = null,
    value: String? = null,
    notes: String? = null,
    volunteer: VolunteerInterest? = null,
    survey: Map<String, String>? = null,
    followUp: String? = null,
): String? {
    if (!voterIds.add(voter.id)) return null
    try {
        val contactId = ensureNearbyContactExists(nearbyVM, contactsVM, voter) ?: return null
        contactsVM.promoteContactToPeopleList(contactId)
        nearbyVM.linkContact(voter.id, contactId)
        val saved = contactsVM.updateAction(
            contactId = contactId,
            contacted = contacted,
            outreachMethod = method,
            contactOutcome = outcome ?: ModelContactOutcome.entries.firstOrNull { it.value == value },
            notes = notes,
            volunteerInterest = volunteer,
            surveyResponses = survey,
            followUpDate = followUp,
        )
        return contactId.takeIf { saved }
    } finally {
        voterIds.remove(voter.id)
    }
}

internal suspend fun bridgeNearbyVoterToContact(
    voter: SafeVoterRecord,
    inFlightVoterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
    contacted: Boolean = true,
    method: ModelOutreachMethod? = null,
    outcome: ModelContactOutcome? = null,
    uiOutcome: ContactOutcome? = null,
    notes: String? = null,
    volunteer: VolunteerInterest? = null,
    survey: Map<String, String>? = null,
    followUp: String? = null,
    context: Context? = null,
) {
    val contactId = bridgeNearbyOutreachToPeople(
        inFlightVoterIds, nearbyVM, contactsVM, voter, contacted, method, outcome,
        outcome?.value ?: uiOutcome?.name?.lowercase()?.replace("_", "-"), notes, volunteer, survey, followUp,
    )
    if (contactId != null && context != null) HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
}

/** After a call or text is saved on a voter's nearby record, the same outreach goes to People. */
internal suspend fun markNearbyBridgeSaved(
    voter: SafeVoterRecord,
    inFlightVoterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
) {
    val record = nearbyVM.outreach(voter.uiVoterToModel())
    bridgeNearbyOutreachToPeople(
        inFlightVoterIds, nearbyVM, contactsVM, voter,
        contacted = record?.contacted ?: true,
        method = ModelOutreachMethod.entries.firstOrNull { it.value == record?.outreachMethod },
        value = record?.contactOutcome,
        notes = record?.notes,
        volunteer = VolunteerInterest.entries.firstOrNull { it.name == record?.volunteerInterest },
        survey = record?.surveyResponses?.takeIf { it.isNotEmpty() },
        followUp = record?.followUpDate,
    )
}

internal suspend fun bridgeNearbyOutreachToContact(
    voter: SafeVoterRecord,
    method: OutreachMethod?,
    modelOutcome: ModelContactOutcome?,
    outcome: ContactOutcome?,
    notes: String?,
    volunteer: VolunteerInterest?,
    survey: Map<String, String>?,
    followUp: String?,
    onSaved: ((Boolean) -> Unit)?,
    context: Context,
    inFlightVoterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
) {
    val contactId = bridgeNearbyOutreachToPeople(
        inFlightVoterIds, nearbyVM, contactsVM, voter, true, uiOutreachMethodToModel(method), modelOutcome,
        modelOutcome?.value ?: outcome?.name?.lowercase()?.replace("_", "-"), notes, volunteer, survey, followUp,
    )
    if (contactId != null) HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
    onSaved?.invoke(contactId != null)
}

/** The "Add to contacts" action of a voter's detail sheet. */
internal suspend fun addNearbyVoterToContacts(
    voter: SafeVoterRecord,
    nearbyVM: NearbyViewModel,
    context: Context,
    contactsVM: ContactsViewModel,
) {
    val contactId = ensureNearbyContactExists(nearbyVM, contactsVM, voter) ?: return
    contactsVM.promoteContactToPeopleList(contactId)
    nearbyVM.linkContact(voter.id, contactId)
    HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
}

/** A result callback's end of the outreach flow: on success the outreach is bridged into People. */
internal fun handleOutreachResult(
    scope: CoroutineScope,
    voter: SafeVoterRecord,
    flag: Boolean,
    method: ModelOutreachMethod,
    outcome: ModelContactOutcome,
    uiOutcome: ContactOutcome,
    value: String?,
    interest: VolunteerInterest,
    params: Map<*, *>,
    name: String?,
    context: Context,
    voterIds: Set<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
    success: Boolean,
): Any? {
    if (!success) return null
    val survey = params.entries.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }.toMap()
    return scope.launch {
        saveOutreachAndNotify(
            voter, flag, method, outcome, uiOutcome, name ?: value.orEmpty(), interest, survey, null, context,
            voterIds.toMutableSet(), nearbyVM, contactsVM,
        )
    }
}

// ── The Nearby detail sheet ─────────────────────────────────────────────────

internal fun setNearbyDetailSelection(state: MutableState<NearbyDetailSelection?>, value: NearbyDetailSelection?) {
    state.value = value
}

/** Opens a voter's detail sheet, with the People contact they already are, if any. */
internal suspend fun showNearbyVoterDetail(
    voter: SafeVoterRecord,
    nearbyVM: NearbyViewModel,
    context: Context,
    contactsVM: ContactsViewModel,
    selection: MutableState<NearbyDetailSelection?>,
) {
    val linked = nearbyVM.preparedVoters.firstOrNull { it.voter.id == voter.id }?.linkedContactId
        ?: contactsVM.findExistingContactForVoter(voter.uiVoterToModel())?.id
    setNearbyDetailSelection(selection, NearbyDetailSelection(voter, linked))
}

internal suspend fun showNearbyRowDetail(row: NearbyVoterRowModel, selection: MutableState<NearbyDetailSelection?>) {
    setNearbyDetailSelection(selection, NearbyDetailSelection(row.voter, row.linkedContactId))
}
