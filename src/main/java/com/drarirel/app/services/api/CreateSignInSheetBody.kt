/*
 * Request body carrying an event's title, optional date and its sign-in entries.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSignInSheetBody(
    val eventTitle: String,
    val eventDate: String? = null,
    val entries: List<SignInEntryInput>
)
