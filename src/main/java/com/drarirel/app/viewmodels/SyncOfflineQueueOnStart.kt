/*
 * Asks the repository to sync its offline knock queue.
 */
package com.drarirel.app.viewmodels

suspend fun CanvassViewModel.syncOfflineQueueOnStart() {
    repository.syncOfflineQueue()
}
