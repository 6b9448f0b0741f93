package com.drarirel.app.viewmodels

import com.drarirel.app.models.MatchResult
import com.drarirel.app.models.MatchStatus
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.SafeVoterRecord

/**
 * Reads the digits after "Survey v" and adds one, so "Survey v3" becomes "Survey v4"; null, no
 * digits or an unparsable number restart at "Survey v1".
 */
fun incrementSurveyVersion(current: String?): String = current
    ?.let { activeVersion ->
        "(?<=Survey v)\\d+".toRegex().find(activeVersion)?.value?.toIntOrNull()?.let { number ->
            "Survey v${number + 1}"
        } ?: "Survey v1"
    } ?: "Survey v1"

/**
 * Without a bump the current version is kept as is, and only a null current falls back to "Survey
 * v1".
 */
fun resolveNearbySurveyVersion(current: String?, bump: Boolean): String =
    if (bump) incrementSurveyVersion(current) else current ?: "Survey v1"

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
            // Both "in_person" and "in-person" collapse to one-on-one before the enum lookup,
            // since neither would match an enum value directly.
            OutreachMethod.ONE_ON_ONE.value
        } else {
            // Unknown methods give null rather than passing through an unrecognized string.
            OutreachMethod.entries.find { it.value == normalized }?.value
        }
    }
