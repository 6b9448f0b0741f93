/*
 * Marks the offline queue entry with the given id as FAILED_RETRY through the view model's
 * repository.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.services.repositories.CanvassRepository

internal suspend fun CanvassViewModel.markQueueEntryFailedRetry(pendingId: String) {
    repository.markOfflineQueueEntry(
        id = pendingId,
        status = CanvassRepository.OfflineKnockStatus.FAILED_RETRY,
    )
}
