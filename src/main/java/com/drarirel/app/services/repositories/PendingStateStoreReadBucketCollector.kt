/*
 * Forwards each preferences snapshot downstream as the string stored under one key, or null when
 * that key is absent.
 */
package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class PendingStateStoreReadBucketCollector(
    private val collector: FlowCollector<String?>,
    private val key: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[key])
    }
}
