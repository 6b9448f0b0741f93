package com.drarirel.app.services.repositories

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The property delegate keeps a single DataStore per process for this file name. Opening the same
 * name elsewhere would create a conflicting instance.
 */
internal val Context.pendingStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "pending_canvass_writes")
