/*
 * Links a nearby voter to a contact by getting a contact id from ensureNearbyContactExists,
 * recording the link on the nearby view model, clearing the open detail selection and playing a
 * success haptic.
 */
package com.drarirel.app.ui.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.ui.nearby.NearbyDetailSelection
import com.drarirel.app.util.HapticManager
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel

internal suspend fun linkNearbyContact(
    voter: SafeVoterRecord,
    nearbyVM: NearbyViewModel,
    context: Context,
    contactsVM: ContactsViewModel,
    selectedNearbyDetailSelection: MutableState<NearbyDetailSelection?>
) {
    val resolvedContactId = ensureNearbyContactExists(nearbyVM, contactsVM, voter)
    // On a null id nothing is linked, the selection stays open and no haptic plays.
    if (resolvedContactId != null) {
        nearbyVM.linkContact(voterId = voter.id, contactId = resolvedContactId)
        setNearbyDetailSelection(selectedNearbyDetailSelection, null)
        HapticManager.notification(context, HapticManager.NotificationType.SUCCESS)
    }
}
