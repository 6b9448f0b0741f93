package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the `listStoredKeys()` flow: forwards every stored entry as a map.
 */
internal class PendingStateStoreListStoredKeysCollector(
    private val collector: FlowCollector<Map<Preferences.Key<*>, Any>>,
) : FlowCollector<Preferences> {
    /**
     * Emits the whole snapshot each time the source emits, so collectors see every stored key, not
     * only changed ones.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value.asMap())
    }
}
