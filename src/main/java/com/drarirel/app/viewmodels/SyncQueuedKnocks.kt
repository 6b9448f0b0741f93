/*
 * Asks the repository to sync the offline knock queue on the caller's dispatcher.
 */
package com.drarirel.app.viewmodels

suspend fun CanvassViewModel.syncQueuedKnocks() {
    repository.syncOfflineQueue()
}
