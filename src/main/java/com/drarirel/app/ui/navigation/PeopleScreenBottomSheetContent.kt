/*
 * Shows the contact detail screen in a bottom sheet for a voter picked nearby, and builds every
 * callback the screen needs. Whether the voter is already a saved contact (`existingPerson`)
 * decides the branch each callback takes. For saved contacts, outreach is written to both
 * `nearbyVM` and `contactsVM`. For unsaved voters, the call, text, outcome and survey callbacks
 * save outreach through `nearbyVM` and, only after the backend reports success, turn the voter
 * into a contact via `bridgeNearbyVoterToContact`, sharing `nearbyBridgeInFlightVoterIds`. The
 * sheet closes by clearing `selectedNearbyDetailSelection`.
 */
package com.drarirel.app.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drarirel.app.models.ContactOutcome as ModelContactOutcome
import com.drarirel.app.models.OutreachMethod as ModelOutreachMethod
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.models.VolunteerInterest as ModelVolunteerInterest
import com.drarirel.app.ui.contacts.ActionPlanItem
import com.drarirel.app.ui.contacts.ContactDetailScreen
import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.ContactPresentationContext
import com.drarirel.app.ui.contacts.MatchCandidate
import com.drarirel.app.ui.contacts.MatchResult
import com.drarirel.app.ui.contacts.MatchStatus
import com.drarirel.app.ui.contacts.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.contacts.VoterSegment
import com.drarirel.app.ui.nearby.NearbyDetailSelection
import com.drarirel.app.ui.nearby.resolveNearbyPersistedContact
import com.drarirel.app.util.SmsTemplates
import com.drarirel.app.viewmodels.AuthViewModel
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bottom-sheet content showing the contact detail screen for a voter picked from the Nearby list.
 * Works both for voters already saved as contacts and for voters not yet saved.
 */
@Composable
internal fun ColumnScope.PeopleScreenBottomSheetContent(
    selection: NearbyDetailSelection,
    contactsVM: ContactsViewModel,
    voter: SafeVoterRecord,
    nearbyVM: NearbyViewModel,
    authVM: AuthViewModel,
    context: Context,
    scope: CoroutineScope,
    nearbyBridgeInFlightVoterIds: MutableSet<String>,
    selectedNearbyDetailSelection: MutableState<NearbyDetailSelection?>,
) {
    // A non-null result here switches every callback below to its saved-contact branch; null means
    // the selection did not resolve to one of the visible people entries.
    val existingPerson = resolveNearbyPersistedContact(
        selection,
        contactsVM.visiblePeopleEntries,
    )
    // Voters not saved as contacts yet are shown as a neighbor entry built from the voter record.
    val detailPerson = existingPerson ?: PersonEntry(
        voter.id,
        voter.firstName,
        voter.lastName,
        voter.phone,
        voter.residentialAddress,
        voter.city,
        voter.zip,
        category = RelationshipCategory.NEIGHBORS,
    )
    // Converted once per composition and reused as the key for reading and saving nearby outreach.
    val modelVoter = voter.uiVoterToModel()
    // May be null when no outreach exists for this voter; it feeds both the action item fallback
    // and the completed-survey fields at the end.
    val nearbyOutreachRecord = nearbyVM.outreach(modelVoter)

    // Returns null for any id other than `detailPerson.id`, and a non-null result for that id. It
    // prefers the contact's stored match and otherwise treats the selected voter as a confirmed
    // match.
    val matchResultFor: (String) -> MatchResult? = remember(detailPerson, existingPerson, contactsVM, selection) {
        { personId ->
            if (personId != detailPerson.id) {
                null
            } else {
                // Model enums are mapped to UI enums by name. A status with no same-named UI entry
                // becomes UNMATCHED, and an unmapped segment becomes null.
                val fromContacts = if (existingPerson != null) {
                    val modelMatch = contactsVM.matchResult(personId)
                    if (modelMatch != null) {
                        // `bestMatch` falls back to the selected voter only when that voter's id
                        // equals the person id. For example, a saved contact whose id differs from
                        // the voter id gets a null `bestMatch` if the model has none.
                        MatchResult(
                            modelMatch.id,
                            status = MatchStatus.entries.firstOrNull { it.name == modelMatch.status.name }
                                ?: MatchStatus.UNMATCHED,
                            segment = modelMatch.segment?.let { segment ->
                                VoterSegment.entries.firstOrNull { it.name == segment.name }
                            },
                            bestMatch = modelMatch.bestMatch?.modelVoterToUi()
                                ?: selection.voter.takeIf { it.id == detailPerson.id },
                            candidates = modelMatch.candidates.map { candidate ->
                                MatchCandidate(candidate.voterRecord.modelVoterToUi(), candidate.score)
                            },
                        )
                    } else {
                        // With no stored match, a confirmed result is built only if the selected
                        // voter shares the person's id; otherwise this is null and the fallback
                        // below applies.
                        selection.voter.takeIf { it.id == detailPerson.id }?.let { matched ->
                            MatchResult(detailPerson.id, status = MatchStatus.CONFIRMED, bestMatch = matched)
                        }
                    }
                } else {
                    null
                }
                // The last fallback uses `selection.voter` without an id check, so a saved contact
                // with no usable match still shows the selected voter as confirmed.
                fromContacts ?: MatchResult(
                    detailPerson.id,
                    status = MatchStatus.CONFIRMED,
                    bestMatch = selection.voter,
                )
            }
        }
    }

    // The `personId` is used only for the saved-contact lookup. Unsaved voters, or saved ones with
    // no action item, fall back to an item derived from the nearby outreach record.
    val actionItemFor: (String) -> ActionPlanItem? =
        remember(existingPerson, contactsVM, voter, nearbyOutreachRecord) {
            { personId ->
                existingPerson?.let { contactsVM.actionItem(personId)?.let(::modelActionToUi) }
                    ?: nearbyOutreachToUiAction(voter, nearbyOutreachRecord)
            }
        }

    // Becomes an empty list when there is no campaign config or it resolves no questions.
    val surveyQuestions = authVM.campaignConfig?.getResolvedSurveyQuestions() ?: emptyList()

    // Remembered without keys, so it keeps the state holder captured on first composition.
    val onClose: () -> Unit = remember { { selectedNearbyDetailSelection.value = null } }

    // The phone is trimmed, so null, empty or whitespace-only numbers are blocked with a message
    // and nothing is saved. For example, "  " trims to "", which is blank.
    val onCall: (PersonEntry) -> Unit = remember(
        nearbyVM, context, modelVoter, existingPerson, scope, contactsVM, nearbyBridgeInFlightVoterIds, voter,
    ) {
        { person ->
            val phone = person.phone?.trim() ?: ""
            if (phone.isBlank()) {
                nearbyVM.reportNearbyActionBlocked("No phone number on file for this voter.")
            } else {
                // The dialer opens before the outreach save, and the save does not wait on the
                // call itself.
                SmsTemplates.openCall(context, phone)
                // The contact-side update runs only inside the completion callback, and only when
                // `saved` is true; a failed backend save leaves contacts untouched.
                nearbyVM.saveNearbyOutreach(
                    modelVoter,
                    outreachMethod = ModelOutreachMethod.CALL.value,
                    onBackendComplete = { saved ->
                        if (saved) {
                            // Saved contacts are just marked as called, while unsaved voters are
                            // bridged into a contact tagged with the CALL method.
                            if (existingPerson != null) {
                                scope.launch {
                                    markPersonAsCalled(contactsVM, existingPerson)
                                }
                            } else {
                                scope.launch {
                                    bridgeNearbyVoterToContact(
                                        voter,
                                        nearbyBridgeInFlightVoterIds,
                                        nearbyVM,
                                        contactsVM,
                                        method = ModelOutreachMethod.CALL,
                                    )
                                }
                            }
                        }
                    },
                )
            }
        }
    }

    // Same gating and save order as `onCall`. The SMS gets the person's first name, the signed-in
    // user's name (empty when absent), and the campaign's election date and custom template, with
    // null in the fourth argument.
    val onText: (PersonEntry) -> Unit = remember(
        nearbyVM, context, authVM, modelVoter, existingPerson, scope, contactsVM, nearbyBridgeInFlightVoterIds, voter,
    ) {
        { person ->
            val phone = person.phone?.trim() ?: ""
            if (phone.isBlank()) {
                nearbyVM.reportNearbyActionBlocked("No phone number on file for this voter.")
            } else {
                SmsTemplates.openSms(
                    context,
                    phone,
                    person.firstName,
                    authVM.user?.name ?: "",
                    null,
                    authVM.campaignConfig?.electionDate,
                    authVM.campaignConfig?.customSmsTemplate,
                )
                nearbyVM.saveNearbyOutreach(
                    modelVoter,
                    outreachMethod = ModelOutreachMethod.TEXT.value,
                    onBackendComplete = { saved ->
                        if (saved) {
                            if (existingPerson != null) {
                                scope.launch {
                                    markPersonAsText(contactsVM, existingPerson)
                                }
                            } else {
                                scope.launch {
                                    bridgeNearbyVoterToContact(
                                        voter,
                                        nearbyBridgeInFlightVoterIds,
                                        nearbyVM,
                                        contactsVM,
                                        method = ModelOutreachMethod.TEXT,
                                    )
                                }
                            }
                        }
                    },
                )
            }
        }
    }

    // The UI outcome is matched to a model outcome by enum name. If no model entry shares the
    // name, the tap does nothing at all.
    val onOutcome: (PersonEntry, ContactOutcome) -> Unit = remember(
        existingPerson, nearbyVM, modelVoter, scope, nearbyBridgeInFlightVoterIds, contactsVM, voter, context,
    ) {
        { person, outcome ->
            val modelOutcome = ModelContactOutcome.entries.firstOrNull { it.name == outcome.name }
            if (modelOutcome != null) {
                // Unsaved voters are bridged only after a successful backend save, and the bridge
                // gets the outcome and context.
                if (existingPerson == null) {
                    nearbyVM.saveNearbyOutreach(
                        modelVoter,
                        contactOutcome = modelOutcome.value,
                        onBackendComplete = { saved ->
                            if (saved) {
                                scope.launch {
                                    bridgeNearbyVoterToContact(
                                        voter,
                                        nearbyBridgeInFlightVoterIds,
                                        nearbyVM,
                                        contactsVM,
                                        outcome = modelOutcome,
                                        context = context,
                                    )
                                }
                            }
                        },
                    )
                } else {
                    // For saved contacts, the nearby save has no completion callback, and the
                    // contact outcome is recorded at once rather than after the backend answers.
                    nearbyVM.saveNearbyOutreach(modelVoter, contactOutcome = modelOutcome.value)
                    scope.launch { recordContactOutcome(contactsVM, person, modelOutcome) }
                }
            }
        }
    }

    // Does nothing for unsaved voters, matching `canDelete` being false for them. After a delete,
    // the sheet is closed.
    val onDelete: (String) -> Unit = remember(existingPerson, contactsVM) {
        { contactId ->
            if (existingPerson != null) {
                contactsVM.deleteContact(contactId)
                selectedNearbyDetailSelection.value = null
            }
        }
    }

    // Edits apply only to saved contacts; for unsaved voters the call is ignored.
    val onUpdate: (String, String, String, String?, String?, String?, String?) -> Unit =
        remember(existingPerson, contactsVM) {
            { contactId, firstName, lastName, phone, address, city, zip ->
                if (existingPerson != null) {
                    contactsVM.updatePerson(contactId, firstName, lastName, phone, address, city, zip)
                }
            }
        }

    // `method` is converted twice: once into the model enum for contact updates and once into the
    // raw value stored on the nearby record.
    val onSaveSurvey: (
        String,
        Boolean,
        OutreachMethod?,
        ContactOutcome?,
        String?,
        VolunteerInterest?,
        Map<String, String>?,
        String?,
    ) -> Unit = remember(
        existingPerson, nearbyVM, modelVoter, scope, nearbyBridgeInFlightVoterIds, contactsVM, voter, context,
    ) {
        { contactId, contacted, method, outcome, notes, volunteer, survey, followUp ->
            val modelMethod = uiOutreachMethodToModel(method)
            val recordMethodValue = uiOutreachMethodToRecordValue(method)
            val modelOutcome = outcome?.let { o -> ModelContactOutcome.entries.firstOrNull { it.name == o.name } }
            val modelVolunteer = volunteer?.let { v ->
                ModelVolunteerInterest.entries.firstOrNull { it.name == v.name }
            }
            // Falls back to the UI enum name when no model outcome matches. For example, an
            // unmatched UI outcome sends its own name to `nearbyVM`, while the contact side
            // receives a null outcome.
            val outcomeValue = modelOutcome?.value ?: outcome?.name
            // A model match requires equal names, so this string is `volunteer.name` whenever
            // `volunteer` is non-null, and null otherwise.
            val volunteerValue = modelVolunteer?.name ?: volunteer?.name
            // The bridge receives both the model outcome and the original UI outcome, since the
            // model one may be null.
            if (existingPerson == null) {
                nearbyVM.saveNearbyOutreach(
                    modelVoter,
                    contacted,
                    recordMethodValue,
                    outcomeValue,
                    notes,
                    volunteerValue,
                    survey,
                    followUp,
                    onBackendComplete = { saved ->
                        if (saved) {
                            scope.launch {
                                bridgeNearbyVoterToContact(
                                    voter,
                                    nearbyBridgeInFlightVoterIds,
                                    nearbyVM,
                                    contactsVM,
                                    contacted = contacted,
                                    method = modelMethod,
                                    outcome = modelOutcome,
                                    uiOutcome = outcome,
                                    notes = notes,
                                    volunteer = modelVolunteer,
                                    survey = survey,
                                    followUp = followUp,
                                    context = context,
                                )
                            }
                        }
                    },
                )
            } else {
                // The nearby save and the contact update below are started together, with no
                // ordering or success check between them.
                nearbyVM.saveNearbyOutreach(
                    modelVoter,
                    contacted,
                    recordMethodValue,
                    outcomeValue,
                    notes,
                    volunteerValue,
                    survey,
                    followUp,
                )
                scope.launch {
                    updateContactOutreach(
                        contactsVM,
                        contactId,
                        contacted,
                        modelMethod,
                        modelOutcome,
                        notes,
                        modelVolunteer,
                        survey,
                        followUp,
                    )
                }
            }
        }
    }

    // Only voters not yet saved as contacts can be added from this sheet.
    val onAddToContacts: (() -> Unit)? = if (existingPerson == null) {
        // Offered only for unsaved voters. The sheet closes only after `addNearbyVoterToContacts`
        // finishes inside the coroutine.
        remember(scope, nearbyVM, contactsVM, voter, context) {
            {
                scope.launch {
                    addNearbyVoterToContacts(voter, nearbyVM, context, contactsVM)
                    selectedNearbyDetailSelection.value = null
                }
                // Makes the lambda return Unit rather than the launched Job, matching its declared
                // type.
                Unit
            }
        }
    } else {
        null
    }

    // Kept only when a record exists and is marked completed; otherwise the survey version and
    // timestamp passed below are null.
    val completedOutreach = nearbyOutreachRecord?.takeIf { it.completed }

    // `isSaved` and `canDelete` both come from `existingPerson`, so an unsaved voter shows the add
    // action and no delete.
    ContactDetailScreen(
        detailPerson,
        matchResultFor,
        actionItemFor,
        surveyQuestions,
        onClose,
        onCall,
        onText,
        onOutcome,
        onDelete,
        onUpdate,
        onSaveSurvey,
        presentationContext = ContactPresentationContext.NEARBY,
        isSaved = existingPerson != null,
        showSurvey = true,
        onAddToContacts = onAddToContacts,
        completedSurveyVersion = completedOutreach?.surveyVersion,
        completedSurveyAtEpochMs = completedOutreach?.updatedAtEpochMs,
        canDelete = existingPerson != null,
    )
}
