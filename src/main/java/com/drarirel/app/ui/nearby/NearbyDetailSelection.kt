/*
 * Pairs a voter with the id of its linked contact, or null when there is none.
 */
package com.drarirel.app.ui.nearby

import com.drarirel.app.ui.contacts.SafeVoterRecord

internal data class NearbyDetailSelection(
    val voter: SafeVoterRecord,
    val linkedContactId: String?,
)
