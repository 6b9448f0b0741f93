/*
 * Deletes the legacy canvass entry inside an edit; a missing key leaves preferences unchanged.
 */
package com.drarirel.app.services.repositories

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun removeLegacyCanvassMutations(prefs: MutablePreferences, key: Preferences.Key<String>) {
    prefs.remove(key)
}
