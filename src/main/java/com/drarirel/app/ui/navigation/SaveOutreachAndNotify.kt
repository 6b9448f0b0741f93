package com.drarirel.app.ui.navigation

import android.content.Context
import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.contacts.ContactOutcome as UiContactOutcome
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.util.HapticManager
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

/**
 * Bridges a nearby voter's outreach into People and gives a success
 * haptic when a contact id comes back. The outcome string falls back to
 * the UI outcome's name in lower case with dashes.
 */
suspend fun saveOutreachAndNotify(
    record: SafeVoterRecord,
    contacted: Boolean,
    modelMethod: OutreachMethod?,
    modelOutcome: ContactOutcome?,
    uiOutcome: UiContactOutcome?,
    notes: String,
    modelVolunteer: VolunteerInterest?,
    survey: Map<String, String>,
    followUp: String?,
    context: Context,
    nearbyBridgeInFlightVoterIds: MutableSet<String>,
    nearbyVM: NearbyViewModel,
    contactsVM: ContactsViewModel,
) {
    // The fallback outcome string comes from the UI enum, e.g. NOT_HOME becomes "not-home", and is
    // used only when the model outcome is null.
    val savedContactId = bridgeNearbyOutreachToPeople(
        nearbyBridgeInFlightVoterIds,
        nearbyVM,
        contactsVM,
        record,
        contacted,
        modelMethod,
        modelOutcome,
        modelOutcome?.value
            ?: uiOutcome?.name?.lowercase()?.replace("_", "-"),
        notes,
        modelVolunteer,
        survey,
        followUp,
    )
    // A null id means nothing was saved, so no success haptic is given.
    if (savedContactId != null) {
        HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
    }
}
