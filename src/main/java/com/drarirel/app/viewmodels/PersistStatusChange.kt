/*
 * Queues a status change as an offline knock without trying to submit it.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.services.repositories.CanvassRepository

fun CanvassViewModel.persistStatusChange(queuedMutation: CanvassRepository.OfflineKnock) {
    repository.enqueueOfflineKnock(queuedMutation)
}
