/*
 * Holds a list of person entries and a state string, serializable with kotlinx.serialization.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class MatchRequestBody(
    val people: List<PersonEntryRequest>,
    val state: String
)
