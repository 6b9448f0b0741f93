/*
 * Links a nearby voter to a contact, taking the contact id from ensureNearbyContactExists, then
 * clears the caller's detail selection and plays a success haptic.
 */
package com.drarirel.app.ui.navigation

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.ui.nearby.NearbyDetailSelection
import com.drarirel.app.util.HapticManager
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

internal suspend fun linkNearbyVoterToContact(
    voter: SafeVoterRecord,
    nearbyVM: NearbyViewModel,
    context: Context,
    contactsVM: ContactsViewModel,
    selectedNearbyDetailSelection: MutableState<NearbyDetailSelection?>
) {
    // When the helper yields null, the link, the cleared selection and the haptic are all skipped
    // together.
    ensureNearbyContactExists(nearbyVM = nearbyVM, contactsVM = contactsVM, voter = voter)?.let { contactId ->
        nearbyVM.linkContact(voter.id, contactId)
        // Runs only after linkContact, so the selection clears once the link call returns.
        selectedNearbyDetailSelection.value = null
        HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
    }
}
