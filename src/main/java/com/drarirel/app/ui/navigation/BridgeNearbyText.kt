/*
 * Records a text message to a nearby voter by handing the voter and the text method to the shared
 * outreach bridge, with no outcome or value.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

internal suspend fun bridgeNearbyText(
    voter: SafeVoterRecord,
    nearbyBridgeInFlightVoterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel
) {
    // The in-flight set is passed by reference, not copied.
    bridgeNearbyOutreachToPeople(
        voterIds = nearbyBridgeInFlightVoterIds,
        nearbyVM = nearbyVM,
        contactsVM = contactsVM,
        voter = voter,
        method = OutreachMethod.TEXT
    )
}
