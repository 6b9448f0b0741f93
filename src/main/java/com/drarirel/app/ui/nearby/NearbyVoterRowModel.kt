/*
 * Data behind one nearby voter row; by default a row is ready and carries no linked contact,
 * outcome or outreach record.
 */
package com.drarirel.app.ui.nearby

import com.drarirel.app.ui.contacts.ContactOutcome
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.util.NearbyOutreachRecord

internal data class NearbyVoterRowModel(
    val voter: SafeVoterRecord,
    val rowState: NearbyRowState = NearbyRowState.READY,
    val linkedContactId: String? = null,
    val dispositionOutcome: ContactOutcome? = null,
    val outreach: NearbyOutreachRecord? = null,
)
