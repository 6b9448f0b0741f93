/*
 * Runs the queued-knock sync on the IO dispatcher and suspends until it is done.
 */
package com.drarirel.app.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CanvassViewModel.syncQueuedKnocksOnIo() {
    withContext(Dispatchers.IO) {
        syncQueuedKnocks()
    }
}
