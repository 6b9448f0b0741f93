/*
 * Retries one queued offline knock by submitting it on the IO dispatcher. On success it logs
 * acceptance, marks the entry awaiting confirmation and clears the error toast. Any exception
 * instead logs an error code, marks the entry failed-retry and shows a retryable offline toast.
 */
package com.drarirel.app.viewmodels

import com.drarirel.app.services.repositories.CanvassRepository
import com.drarirel.app.util.MobileLog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CanvassViewModel.retryLastPending(
    entry: CanvassRepository.OfflineKnock,
    pendingId: String,
) {
    try {
        withContext(Dispatchers.IO) { retryLastPendingSubmit(entry) }
        // A null action is logged as "record"; other action names are lowercased with Locale.ROOT,
        // so the log value does not depend on the device locale.
        val action = entry.action?.name?.lowercase(Locale.ROOT) ?: "record"
        MobileLog.i(CanvassViewModel.TAG, "canvass_retry_accepted", mapOf("action" to action, "queue_status" to "awaiting_confirmation"))
        // This call is inside the try, so if it throws, the catch block runs and marks the same
        // entry failed-retry.
        markQueueEntryAwaitingConfirmation(pendingId)
        dismissErrorToast()
    } catch (e: Exception) {
        MobileLog.e(
            CanvassViewModel.TAG,
            "canvass_retry_failed",
            mapOf(
                "action" to (entry.action?.name?.lowercase(Locale.ROOT) ?: "record"),
                "queue_status" to "failed_retry",
                "error_code" to MobileLog.errorCode(e)
            ),
            e
        )
        markQueueEntryFailedRetry(pendingId)
        errorToast = "Still offline — try again"
        errorToastRetryable = true
    }
}
