/*
 * Saves unsent canvass note text per voter in a private SharedPreferences file, one entry per
 * voter under a prefixed key. Load, save and clear ignore an empty voter id and use the app
 * instance context.
 */
package com.drarirel.app.util

import android.content.Context
import android.content.SharedPreferences
import com.drarirel.app.ThresholdApp

object NoteDraftStore {
    private const val PREFS_NAME = "canvass_note_drafts"

    private fun prefs(context: Context = ThresholdApp.instance): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(voterId: String): String? {
        if (voterId.isEmpty()) return null
        return prefs().getString(draftKey(voterId), null)
    }

    fun save(voterId: String, text: String) {
        if (voterId.isEmpty()) return
        prefs().edit().putString(draftKey(voterId), text).apply()
    }

    fun clear(voterId: String) {
        if (voterId.isEmpty()) return
        prefs().edit().remove(draftKey(voterId)).apply()
    }

    fun clearAll(context: Context = ThresholdApp.instance) {
        // Wipes every entry in this file, not only keys with the draft prefix.
        prefs(context).edit().clear().apply()
    }

    private fun draftKey(voterId: String) = "notes_draft_$voterId"
}
