/*
 * Sends a list of people and a state to the match endpoint and returns the parsed match response,
 * mapping each person field by field into a request entry first.
 */
package com.drarirel.app.services.repositories

import com.drarirel.app.models.MatchResponseBody
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.MatchEndpoints
import com.drarirel.app.services.api.MatchRequestBody
import com.drarirel.app.services.api.PersonEntryRequest

class MatchRepository {
    suspend fun runMatching(people: List<PersonEntry>, state: String): MatchResponseBody {
        // Keeps input order and count, so an empty list sends no entries; category is sent as its
        // value.
        val entries = people.map { person ->
            PersonEntryRequest(
                id = person.id,
                firstName = person.firstName,
                lastName = person.lastName,
                phone = person.phone,
                address = person.address,
                city = person.city,
                zip = person.zip,
                age = person.age,
                ageRange = person.ageRange,
                gender = person.gender,
                category = person.category.value
            )
        }
        // Any failure from the request reaches the caller, since nothing here catches it.
        return ApiClient.request<MatchResponseBody>(
            MatchEndpoints.match(MatchRequestBody(entries, state))
        )
    }
}
