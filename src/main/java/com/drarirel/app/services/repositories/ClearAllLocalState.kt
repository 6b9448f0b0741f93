package com.drarirel.app.services.repositories

import android.content.Context
import com.drarirel.app.ThresholdApp

/**
 * Clears all pending local state kept in [PendingStateStore].
 */
suspend fun clearAllLocalState(app: ThresholdApp) {
    val store = PendingStateStore(app)
    // Suspends until clearAll finishes, so call this only from a coroutine.
    store.clearAll()
}
