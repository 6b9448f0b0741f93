/*
 * Forwards a chosen contact outcome for a nearby voter to the outreach bridge and plays a success
 * haptic only when the bridge returns a linked person id.
 */
package com.drarirel.app.ui.navigation

import android.content.Context
import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.util.HapticManager
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

internal suspend fun bridgeNearbyOutcome(
    voter: SafeVoterRecord,
    modelOutcome: ContactOutcome,
    context: Context,
    nearbyBridgeInFlightVoterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
) {
    // The outcome's own value goes along with the outcome itself, and no outreach method is passed
    // here.
    val linkedPersonId = bridgeNearbyOutreachToPeople(
        voterIds = nearbyBridgeInFlightVoterIds,
        nearbyVM = nearbyVM,
        contactsVM = contactsVM,
        voter = voter,
        outcome = modelOutcome,
        value = modelOutcome.value
    )

    if (linkedPersonId != null) {
        HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
    }
}
