package com.drarirel.app.util

import android.content.Context
import android.content.SharedPreferences
import com.drarirel.app.config.AppConstants

/**
 * The session and 2FA tokens, in the private preferences file [AppConstants.PREFS_NAME].
 * Call [init] (ThresholdApp does) before any other member.
 */
object EncryptedPrefs {
    /**
     * Touching any member before [init] throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun read(key: String): String? = prefs.getString(key, null)

    fun save(key: String, value: String) {
        // apply writes to disk in the background, and a read straight afterwards already sees the
        // new value.
        prefs.edit().putString(key, value).apply()
    }

    fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }
}
