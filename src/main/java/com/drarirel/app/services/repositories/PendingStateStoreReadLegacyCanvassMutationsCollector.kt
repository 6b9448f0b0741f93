/*
 * Emits, for each preferences snapshot, the value under the legacy canvass key, or null once
 * removed or never written.
 */
package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class PendingStateStoreReadLegacyCanvassMutationsCollector(
    private val collector: FlowCollector<String?>,
    private val key: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[key])
    }
}
