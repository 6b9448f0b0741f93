/*
 * Removes every entry from the preferences passed to an edit block.
 */
package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAllPreferences(prefs: MutablePreferences) {
    prefs.clear()
}
