package com.drarirel.app.viewmodels

import com.drarirel.app.models.ActionPlanItem
import com.drarirel.app.models.MatchResult
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.RelationshipCategory

fun shouldShowInPeopleList(
    person: PersonEntry,
    actionItem: ActionPlanItem?
): Boolean {
    // Reference comparison works here because enum constants are singletons.
    if (person.category !== RelationshipCategory.NEIGHBORS) {
        return true
    }

    if (person.entryMethod.equals("nearby", ignoreCase = true)) {
        return true
    }

    // A neighbor not added as nearby is shown only once some outreach has been logged for them.
    return if (actionItem != null) hasMeaningfulLoggedOutreach(actionItem) else false
}

fun hasMeaningfulLoggedOutreach(action: ActionPlanItem): Boolean {
    return action.contacted ||
        action.outreachMethod != null ||
        action.contactOutcome != null ||
        action.volunteerInterest != null ||
        !action.followUpDate.isNullOrBlank() ||
        !action.notes.isNullOrBlank() ||
        !action.surveyResponses.isNullOrEmpty()
}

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
 * Later entries win on duplicate ids but keep the position of the first occurrence; e.g. existing
 * [a1, b], incoming [a2, c] gives [a2, b, c].
 */
private fun <T> mergeById(
    existing: List<T>,
    incoming: List<T>,
    idSelector: (T) -> String
): List<T> {
    val merged = LinkedHashMap<String, T>(existing.size + incoming.size)
    existing.forEach { item ->
        merged[idSelector(item)] = item
    }
    incoming.forEach { item ->
        merged[idSelector(item)] = item
    }
    return merged.values.toList()
}
