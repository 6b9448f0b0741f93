/*
 * Runs the app's sign-in, six-digit code verification, password reset, campaign switching and
 * sign-out, and exposes the results as Compose state for the UI. Sign-in moves the flow to
 * VERIFY_CODE. verifyCode, or checkExistingSession at startup, then passes a user payload to
 * applyMePayload, which picks the active membership and writes its campaign id back to
 * TokenManager. Campaign config is then fetched, isAuthenticated is set and a 15-minute config
 * refresh loop starts. TokenManager's session token and active campaign id form the state shared
 * by most methods. Every switch or sign-out clears the local canvassing stores before the campaign
 * identity changes.
 */
package com.drarirel.app.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.drarirel.app.models.CampaignConfig
import com.drarirel.app.models.MeResponse
import com.drarirel.app.models.Membership
import com.drarirel.app.models.MembershipRole
import com.drarirel.app.models.User
import com.drarirel.app.services.api.TokenManager
import com.drarirel.app.services.repositories.AuthRepository
import com.drarirel.app.services.repositories.CampaignRepository
import com.drarirel.app.services.repositories.CanvassRepository
import com.drarirel.app.services.repositories.SmartTurfRepository
import com.drarirel.app.util.MobileLog
import com.drarirel.app.util.MobileTelemetry
import com.drarirel.app.util.NearbyOutreachStore
import com.drarirel.app.util.NoteDraftStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * State that the UI reads is held in Compose snapshot state, so composables recompose when it
 * changes; most setters are private, so only the methods below change it.
 */
class AuthViewModel : ViewModel() {

    /**
     * Transitions: signIn goes to VERIFY_CODE; goToForgotPassword goes to FORGOT_PASSWORD;
     * forgotPassword goes to RESET_CODE; verifyResetCode goes to NEW_PASSWORD; setNewPassword and
     * backToSignIn return to SIGN_IN.
     */
    enum class AuthStep {
        SIGN_IN, VERIFY_CODE, FORGOT_PASSWORD, RESET_CODE, NEW_PASSWORD
    }

    // State
    var step by mutableStateOf(AuthStep.SIGN_IN)
        private set
    var isAuthenticated by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Starts true so the startup screen waits until checkExistingSession finishes or
     * forceEndSessionCheck clears it.
     */
    var isCheckingSession by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var user by mutableStateOf<User?>(null)
        private set
    var memberships by mutableStateOf<List<Membership>>(emptyList())
        private set
    var activeMembership by mutableStateOf<Membership?>(null)
        private set
    var campaignConfig by mutableStateOf<CampaignConfig?>(null)
        private set

    /**
     * Public setters let text fields write these directly; signOut resets all four, and
     * setNewPassword resets every one except email.
     */
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var verificationCode by mutableStateOf("")
    var newPasswordField by mutableStateOf("")

    /**
     * Seconds left before resendCode is allowed again; zero means a resend may be sent.
     */
    var resendCooldown by mutableIntStateOf(0)
        private set

    private val authRepo = AuthRepository()
    private val campaignRepo = CampaignRepository()
    /**
     * The jobs are kept so that restarting a timer cancels the previous loop instead of running
     * two at once.
     */
    private var resendTimerJob: Job? = null
    private var configRefreshJob: Job? = null

    companion object {
        private const val TAG = "AuthVM"
        /**
         * 15 × 60,000 = 900,000 ms, so the config is refreshed every fifteen minutes.
         */
        private const val CONFIG_REFRESH_INTERVAL_MS = 15 * 60_000L
    }

    override fun onCleared() {
        super.onCleared()
        resendTimerJob?.cancel()
        configRefreshJob?.cancel()
    }

    // ----- Computed -----

    val isAdmin: Boolean
        get() {
            // Platform admins pass even without an active membership; everyone else needs a role
            // string that matches a MembershipRole value and is one of the three admin roles, and
            // an unknown role string yields false.
            val u = user ?: return false
            if (u.isPlatformAdmin) return true
            val role = activeMembership?.role ?: return false
            val adminRoles = setOf(
                MembershipRole.PLATFORM_ADMIN,
                MembershipRole.ORG_OWNER,
                MembershipRole.CAMPAIGN_ADMIN
            )
            val memberRole = MembershipRole.entries.firstOrNull { it.value == role } ?: return false
            return memberRole in adminRoles
        }

    // ----- Session Check -----

    fun checkExistingSession() {
        viewModelScope.launch {
            // With no stored session token there is nothing to check, so the loading state ends
            // without a network call.
            if (TokenManager.sessionToken == null) {
                isCheckingSession = false
                return@launch
            }
            try {
                val me = authRepo.fetchMe()
                applyMePayload(me)
                MobileLog.i(
                    TAG, "auth_memberships_loaded", mapOf(
                        "membership_count" to memberships.size,
                        "has_active_membership" to (activeMembership != null)
                    )
                )
                // Load full campaign config if we have a campaign
                if (TokenManager.activeCampaignId != null) {
                    // A config failure does not fail the session; the user is still authenticated,
                    // with a null config.
                    campaignConfig = try { campaignRepo.fetchConfig() } catch (_: Exception) { null }
                }
                isAuthenticated = true
                startConfigRefreshTimer()
            } catch (_: Exception) {
                TokenManager.clearAll()
                MobileTelemetry.clearIdentityOnLogout()
            }
            isCheckingSession = false
        }
    }

    /** Ends a pending session check so the loading screen is no longer blocked. */
    fun forceEndSessionCheck() {
        // Only the flag is cleared; an in-flight checkExistingSession keeps running and can still
        // set isAuthenticated afterwards.
        if (isCheckingSession) {
            isCheckingSession = false
        }
    }

    // ----- Auth Actions -----

    fun signIn() {
        // Validation happens before any coroutine starts, so blank input never reaches the
        // network.
        if (email.isBlank() || password.isBlank()) {
            error = "Email and password are required"
            return
        }
        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                // The email is lowercased and trimmed; the password is sent exactly as typed.
                val response = authRepo.signIn(email.lowercase().trim(), password)
                // When verification is required, the pending token is stored for the verify call
                // and the 60-second resend cooldown starts.
                if (response.requiresVerification == true) {
                    response.pendingToken?.let { TokenManager.pendingToken = it }
                    step = AuthStep.VERIFY_CODE
                    startResendCooldown()
                }
            } catch (e: Exception) {
                error = e.message ?: "Sign in failed"
            }
            isLoading = false
        }
    }

    fun verifyCode() {
        val code = verificationCode.trim()
        // After trimming, the code must be exactly six digits, so "012345" passes while "12345" or
        // "12a456" is rejected locally.
        if (code.length != 6 || !code.all { it.isDigit() }) {
            error = "Please enter a valid 6-digit code"
            return
        }
        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                val response = authRepo.verifyCode(code)
                // These TokenManager values are written before applyMePayload runs, so its
                // membership choice follows the campaign id returned here.
                response.sessionToken?.let { TokenManager.sessionToken = it }
                response.campaignId?.let { TokenManager.activeCampaignId = normalizeCampaignId(it) }
                TokenManager.pendingToken = null

                // If the response has no user, this throws, the catch below shows the message and
                // isAuthenticated stays false.
                val mePayload = MeResponse(
                    user = response.user ?: throw IllegalStateException("Missing user in verification response"),
                    memberships = response.memberships.orEmpty(),
                    activeMembership = response.activeMembership
                )
                applyMePayload(mePayload)

                if (TokenManager.activeCampaignId != null) {
                    campaignConfig = try { campaignRepo.fetchConfig() } catch (_: Exception) { null }
                }
                isAuthenticated = true
                startConfigRefreshTimer()
            } catch (e: Exception) {
                error = e.message ?: "Verification failed"
            }
            isLoading = false
        }
    }

    fun resendCode() {
        // This guard blocks a resend during the cooldown; the cooldown restarts only after a
        // successful resend.
        if (resendCooldown > 0) return
        viewModelScope.launch {
            try {
                authRepo.resendCode()
                startResendCooldown()
            } catch (e: Exception) {
                error = e.message ?: "Failed to resend code"
            }
        }
    }

    fun forgotPassword() {
        if (email.isBlank()) {
            error = "Please enter your email"
            return
        }
        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                authRepo.forgotPassword(email.lowercase().trim())
                step = AuthStep.RESET_CODE
                startResendCooldown()
            } catch (e: Exception) {
                error = e.message ?: "Failed to send reset code"
            }
            isLoading = false
        }
    }

    fun verifyResetCode() {
        val code = verificationCode.trim()
        if (code.length != 6 || !code.all { it.isDigit() }) {
            error = "Please enter a valid 6-digit code"
            return
        }
        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                authRepo.verifyResetCode(code)
                step = AuthStep.NEW_PASSWORD
            } catch (e: Exception) {
                error = e.message ?: "Invalid reset code"
            }
            isLoading = false
        }
    }

    fun setNewPassword() {
        // Only the length is checked locally: seven characters are rejected and eight are
        // accepted.
        if (newPasswordField.length < 8) {
            error = "Password must be at least 8 characters"
            return
        }
        viewModelScope.launch {
            isLoading = true
            error = null
            try {
                authRepo.setNewPassword(newPasswordField)
                // Returns to sign-in and clears the secret fields while keeping email, so the user
                // can sign in with the new password.
                step = AuthStep.SIGN_IN
                password = ""
                verificationCode = ""
                newPasswordField = ""
                error = null
            } catch (e: Exception) {
                error = e.message ?: "Failed to set new password"
            }
            isLoading = false
        }
    }

    /**
     * Runs synchronously; local stores are cleared before the campaign id changes, so data from
     * the old campaign is not kept under the new one. activeMembership becomes null if the user
     * has no membership for the target campaign.
     */
    fun performCampaignSwitch(campaignId: String) {
        val normalizedCampaignId = normalizeCampaignId(campaignId)
        MobileLog.i(TAG, "campaign_switch_started", mapOf("step" to "switch_campaign"))
        stopConfigRefreshTimer()
        CanvassRepository.clearAllLocalState()
        SmartTurfRepository.clearAllLocalState()
        NearbyOutreachStore.clearAll()
        NoteDraftStore.clearAll()
        TokenManager.activeCampaignId = normalizedCampaignId
        activeMembership = memberships.find { it.campaignId == normalizedCampaignId }
        // The config stays null until a caller such as switchCampaign fetches the config for the
        // new campaign.
        campaignConfig = null
        MobileLog.i(
            TAG,
            "campaign_switch_local_state_updated",
            mapOf(
                "step" to "switch_campaign",
                "has_active_membership" to (activeMembership != null)
            )
        )
        MobileTelemetry.identifyUser(user?.id, activeMembership?.campaignId)
    }

    fun switchCampaign(campaignId: String) {
        // The local switch happens at once; the server resync follows in the background.
        performCampaignSwitch(campaignId)
        viewModelScope.launch {
            try {
                val mePayload = authRepo.fetchMe()
                applyMePayload(mePayload)
            } catch (e: Exception) {
                // A failed resync is only logged; the config fetch and refresh timer below still
                // run for the new campaign.
                MobileLog.w(
                    TAG,
                    "campaign_switch_resync_failed",
                    mapOf(
                        "step" to "switch_campaign",
                        "error_code" to MobileLog.errorCode(e)
                    ),
                    e
                )
            }

            campaignConfig = try { campaignRepo.fetchConfig() } catch (_: Exception) { null }
            startConfigRefreshTimer()
        }
    }

    fun reloadCampaignConfig() {
        viewModelScope.launch {
            // On failure the config becomes null, unlike the refresh loop, which keeps the
            // previous value.
            campaignConfig = try { campaignRepo.fetchConfig() } catch (_: Exception) { null }
            startConfigRefreshTimer()
        }
    }

    fun signOut() {
        stopConfigRefreshTimer()
        CanvassRepository.clearAllLocalState()
        SmartTurfRepository.clearAllLocalState()
        NearbyOutreachStore.clearAll()
        NoteDraftStore.clearAll()
        // The server sign-out runs in the background and is not awaited; local state is cleared
        // below whether it succeeds or fails.
        viewModelScope.launch {
            try {
                authRepo.signOut()
            } catch (_: Exception) {
                // Sign-out should never block local logout.
            }
        }
        TokenManager.clearAll()
        MobileTelemetry.clearIdentityOnLogout()
        user = null
        memberships = emptyList()
        activeMembership = null
        campaignConfig = null
        isAuthenticated = false
        step = AuthStep.SIGN_IN
        email = ""
        password = ""
        verificationCode = ""
        newPasswordField = ""
        error = null
    }

    // ----- Config Auto-Refresh -----

    private fun startConfigRefreshTimer() {
        // Cancelling first keeps exactly one refresh loop alive.
        configRefreshJob?.cancel()
        configRefreshJob = viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first refresh happens fifteen minutes after the
                // loop starts, not immediately.
                delay(CONFIG_REFRESH_INTERVAL_MS)
                // The loop stops itself once the user is signed out or no campaign is active.
                if (!isAuthenticated || TokenManager.activeCampaignId == null) break
                MobileLog.i(TAG, "campaign_config_refresh_started", mapOf("step" to "refresh_config"))
                // On failure the previous config is kept rather than set to null.
                campaignConfig = try { campaignRepo.fetchConfig() } catch (_: Exception) { campaignConfig }
            }
        }
    }

    private fun stopConfigRefreshTimer() {
        configRefreshJob?.cancel()
        configRefreshJob = null
    }

    // ----- Step Navigation -----

    fun goToForgotPassword() {
        error = null
        verificationCode = ""
        step = AuthStep.FORGOT_PASSWORD
    }

    fun backToSignIn() {
        error = null
        verificationCode = ""
        step = AuthStep.SIGN_IN
    }

    // ----- Private Helpers -----

    private fun startResendCooldown() {
        // Counts down from 60 to 0, one step per second; cancelling the old job stops two loops
        // from decrementing together.
        resendCooldown = 60
        resendTimerJob?.cancel()
        resendTimerJob = viewModelScope.launch {
            while (resendCooldown > 0) {
                delay(1000L)
                resendCooldown -= 1
            }
        }
    }

    private fun normalizeCampaignId(rawCampaignId: String?): String? {
        // Trims the id and maps null or blank to null: " abc " becomes "abc" and "   " becomes
        // null.
        return rawCampaignId?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun applyMePayload(me: MeResponse) {
        // The stored session token is replaced only when the payload carries a new one.
        me.sessionToken?.let { TokenManager.sessionToken = it }
        user = me.user
        memberships = me.memberships

        // Precedence: a stored campaign id wins, and if it matches no membership the result is
        // null, with no fallback. Otherwise the server's active membership is used, then the first
        // membership. For example, with memberships A and B, no stored id and no server choice, A
        // is chosen.
        val normalizedCampaignId = normalizeCampaignId(TokenManager.activeCampaignId)
        activeMembership = when {
            normalizedCampaignId != null -> memberships.firstOrNull { it.campaignId == normalizedCampaignId }
            me.activeMembership != null -> me.activeMembership.also {
                TokenManager.activeCampaignId = it.campaignId
            }
            else -> memberships.firstOrNull()
        }

        // TokenManager's campaign id is synced to the chosen membership, or cleared when there is
        // none, so later calls agree with activeMembership.
        activeMembership?.let {
            TokenManager.activeCampaignId = it.campaignId
            MobileLog.i(
                TAG,
                "auth_memberships_loaded",
                mapOf(
                    "membership_count" to memberships.size,
                    "has_active_membership" to true
                )
            )
        } ?: run {
            TokenManager.activeCampaignId = null
            MobileLog.w(
                TAG,
                "auth_memberships_loaded_without_active",
                mapOf(
                    "membership_count" to memberships.size,
                    "has_active_membership" to false
                )
            )
        }

        MobileTelemetry.identifyUser(me.user.id, activeMembership?.campaignId)
    }
}
