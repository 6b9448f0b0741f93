/*
 * Queues an AI-driven status change as an offline knock, then tries to submit the full snapshot at
 * once and records the outcome on its queue entry. On success the entry is marked as awaiting
 * confirmation. On any other exception the failure is logged and sent to telemetry, the entry is
 * marked for retry, and a retryable error toast is raised.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.services.repositories.CanvassRepository
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.MobileTelemetry
import kotlinx.coroutines.CancellationException

suspend fun CanvassViewModel.commitAiStatusChange(queuedMutation: CanvassRepository.OfflineKnock, pendingId: String) {
    // Enqueued before submitting, so the knock is already stored if the submit throws.
    repository.enqueueOfflineKnock(queuedMutation)
    try {
        repository.submitFullSnapshot(queuedMutation)
        MobileLog.i(CanvassViewModel.TAG, "canvass_ai_status_accepted", mapOf("action" to "ai_status_commit", "queue_status" to "awaiting_confirmation"))
        repository.markOfflineQueueEntry(pendingId, CanvassRepository.OfflineKnockStatus.AWAITING_CONFIRMATION)
    } catch (e: CancellationException) {
        // A cancelled submit is no failure: the knock stays queued and the cancellation goes on.
        throw e
    } catch (e: Exception) {
        MobileLog.e(CanvassViewModel.TAG, "canvass_ai_status_failed", mapOf("action" to "ai_status_commit", "queue_status" to "failed_retry", "error_code" to MobileLog.errorCode(e)), e)
        MobileTelemetry.recordHandledError(MobileLog.errorCode(e), "ai", mapOf("action" to "ai_status_commit", "queue_status" to "failed_retry", "failure_category" to "ai_status_commit_failed"), e)
        repository.markOfflineQueueEntry(pendingId, CanvassRepository.OfflineKnockStatus.FAILED_RETRY)
        errorToast = "Couldn't save knock — tap Retry"
        errorToastRetryable = true
    }
}
