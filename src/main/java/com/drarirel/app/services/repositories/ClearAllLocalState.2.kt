package com.drarirel.app.services.repositories

import com.drarirel.app.ThresholdApp

internal suspend fun clearAllLocalState(context: ThresholdApp) {
    // This clears everything the pending-state store holds, including the queued knocks.
    PendingStateStore(context).clearAll()
}
