/*
 * Wraps the DataStore flow so each snapshot becomes one bucket's raw JSON string or null; it runs
 * only while collected, and readBucket stops after the first value.
 */
package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Read one bucket's JSON string.
 */
internal class PendingStateStoreReadBucketFlow(
    private val source: Flow<Preferences>,
    private val key: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(PendingStateStoreReadBucketCollector(collector, key))
        }
    }
