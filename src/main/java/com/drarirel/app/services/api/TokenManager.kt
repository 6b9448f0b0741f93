/*
 * Keeps login and campaign state in one process-wide object. The session and pending 2FA tokens go
 * through EncryptedPrefs, while the active campaign id lives in plain SharedPreferences.
 * hasSession mirrors whether a session token is stored. init must run before activeCampaignId is
 * touched, since plainPrefs is lateinit.
 */
package com.drarirel.app.services.api

import android.content.Context
import android.content.SharedPreferences
import com.drarirel.app.util.EncryptedPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TokenManager {

    private const val KEY_SESSION_TOKEN = "vc-session-token"
    private const val KEY_PENDING_TOKEN = "vc-2fa-pending-token"
    private const val KEY_ACTIVE_CAMPAIGN = "vc-active-campaign-id"

    /**
     * Stays false until init runs or sessionToken is assigned.
     */
    private val _hasSession = MutableStateFlow(false)
    val hasSession: StateFlow<Boolean> = _hasSession.asStateFlow()

    private lateinit var plainPrefs: SharedPreferences

    fun init(context: Context) {
        plainPrefs = context.getSharedPreferences("threshold_prefs", Context.MODE_PRIVATE)
        // Seeds the flow from storage so observers see a restored login after a restart.
        _hasSession.value = sessionToken != null
    }

    var sessionToken: String?
        get() = EncryptedPrefs.read(KEY_SESSION_TOKEN)
        set(value) {
            if (value != null) {
                EncryptedPrefs.save(KEY_SESSION_TOKEN, value)
            } else {
                EncryptedPrefs.delete(KEY_SESSION_TOKEN)
            }
            // Only assignments through this setter update hasSession.
            _hasSession.value = value != null
        }

    var pendingToken: String?
        get() = EncryptedPrefs.read(KEY_PENDING_TOKEN)
        set(value) {
            if (value != null) {
                EncryptedPrefs.save(KEY_PENDING_TOKEN, value)
            } else {
                EncryptedPrefs.delete(KEY_PENDING_TOKEN)
            }
        }

    var activeCampaignId: String?
        get() = plainPrefs.getString(KEY_ACTIVE_CAMPAIGN, null)
        set(value) {
            // Passing null to putString removes the key, so setting null reads back as null.
            plainPrefs.edit().putString(KEY_ACTIVE_CAMPAIGN, value).apply()
        }

    fun clearSession() {
        sessionToken = null
        pendingToken = null
    }

    /**
     * Unlike clearSession, this also forgets the selected campaign.
     */
    fun clearAll() {
        clearSession()
        activeCampaignId = null
    }
}
