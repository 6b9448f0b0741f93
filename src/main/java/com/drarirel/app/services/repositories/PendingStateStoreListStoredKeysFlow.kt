package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow for `listStoredKeys()`: maps each preferences snapshot to its entry map.
 */
internal class PendingStateStoreListStoredKeysFlow(
    private val source: Flow<Preferences>,
) : Flow<Map<Preferences.Key<*>, Any>> {
    /**
     * Cold flow. Each collect starts a new collection of the source, and nothing is read until a
     * collector subscribes.
     */
    override suspend fun collect(collector: FlowCollector<Map<Preferences.Key<*>, Any>>) {
        source.collect(PendingStateStoreListStoredKeysCollector(collector))
    }
}
