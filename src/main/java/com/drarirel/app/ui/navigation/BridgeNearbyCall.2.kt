package com.drarirel.app.ui.navigation

import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

/**
 * Same as the text bridge except the preferred method is CALL; the in-flight set is passed on so a
 * voter already being bridged can be recognised.
 */
internal suspend fun bridgeNearbyCall(
    voter: SafeVoterRecord,
    nearbyBridgeInFlightVoterIds: Set<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel
) {
    bridgeNearbyOutreachToPeople(
        voter = voter,
        preferredMethod = OutreachMethod.CALL,
        inFlightVoterIds = nearbyBridgeInFlightVoterIds,
        nearbyVM = nearbyVM,
        contactsVM = contactsVM
    )
}
