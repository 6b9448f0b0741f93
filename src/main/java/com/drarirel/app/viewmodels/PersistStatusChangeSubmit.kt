/*
 * Submits a queued offline status change as a full snapshot through the repository and returns its
 * KnockResponse.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.models.KnockResponse
import com.drarirel.app.services.repositories.CanvassRepository

internal suspend fun CanvassViewModel.persistStatusChangeSubmit(
    queuedMutation: CanvassRepository.OfflineKnock,
): KnockResponse = repository.submitFullSnapshot(queuedMutation)
