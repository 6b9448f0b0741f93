/*
 * Marks the offline queue entry with the given id as AWAITING_CONFIRMATION through the view
 * model's repository.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.services.repositories.CanvassRepository

internal suspend fun CanvassViewModel.markQueueEntryAwaitingConfirmation(pendingId: String) {
    repository.markOfflineQueueEntry(
        id = pendingId,
        status = CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION,
    )
}
