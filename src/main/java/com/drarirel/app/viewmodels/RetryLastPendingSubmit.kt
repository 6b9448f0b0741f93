/*
 * Resubmits an offline knock as a full snapshot through the repository; retryLastPending calls it
 * on the IO dispatcher.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.models.KnockResponse
import com.drarirel.app.services.repositories.CanvassRepository

internal suspend fun CanvassViewModel.retryLastPendingSubmit(
    entry: CanvassRepository.OfflineKnock,
): KnockResponse = repository.submitFullSnapshot(entry)
