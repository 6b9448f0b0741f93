package com.drarirel.app.ui.navigation

import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

/**
 * Same as the call bridge except the preferred method is TEXT; the in-flight set is shared so
 * repeated taps for one voter can be recognised.
 */
internal suspend fun bridgeNearbyText(
    voter: SafeVoterRecord,
    nearbyBridgeInFlightVoterIds: Set<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel
) {
    bridgeNearbyOutreachToPeople(
        voter = voter,
        preferredMethod = OutreachMethod.TEXT,
        inFlightVoterIds = nearbyBridgeInFlightVoterIds,
        nearbyVM = nearbyVM,
        contactsVM = contactsVM
    )
}
