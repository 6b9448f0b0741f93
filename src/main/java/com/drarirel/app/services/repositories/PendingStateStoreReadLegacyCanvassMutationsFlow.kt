/*
 * Turns DataStore snapshots into a stream of the legacy canvass string; it emits again on a change
 * to any key, so collectors may see repeated values until removal yields null.
 */
package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow for `readLegacyCanvassMutations()`: reads the legacy canvass-mutations JSON string.
 */
internal class PendingStateStoreReadLegacyCanvassMutationsFlow(
    private val source: Flow<Preferences>,
    private val key: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(PendingStateStoreReadLegacyCanvassMutationsCollector(collector, key))
            }
        }
