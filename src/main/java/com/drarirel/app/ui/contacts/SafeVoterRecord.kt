/*
 * Voter record whose text fields default to empty strings while birth year, phone, coordinates and
 * target flag default to null, so it can be built with no arguments.
 */
package com.drarirel.app.ui.contacts

data class SafeVoterRecord(
    val id: String = "",
    val nearbyId: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val fullName: String = "",
    val residentialAddress: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    val partyAffiliation: String = "",
    val birthYear: String? = null,
    val phone: String? = null,
    val gender: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val isTarget: Boolean? = null,
    val voteHistory: List<VoteHistoryEntry> = emptyList()
)
