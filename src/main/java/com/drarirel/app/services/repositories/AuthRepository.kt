package com.drarirel.app.services.repositories

import com.drarirel.app.models.MeResponse
import com.drarirel.app.models.SignInResponse
import com.drarirel.app.models.VerifyCodeResponse
import com.drarirel.app.services.api.ApiClient
import com.drarirel.app.services.api.AuthEndpoints
import com.drarirel.app.services.api.TokenManager

/**
 * Sign-in with a 2FA code, and password reset. Both go through a pending token that the server
 * hands out and ApiClient sends back in X-2FA-Token.
 */
class AuthRepository {

    /**
     * Unlike forgotPassword, this leaves any pending token in the response for the caller to
     * store.
     */
    suspend fun signIn(email: String, password: String): SignInResponse =
        ApiClient.request(AuthEndpoints.signIn(email, password))

    suspend fun verifyCode(code: String): VerifyCodeResponse =
        ApiClient.request(AuthEndpoints.verifyCode(code))

    suspend fun resendCode() {
        ApiClient.requestVoid(AuthEndpoints.resendCode())
    }

    /** Starts a reset; the code sent by e-mail is checked against the pending token kept here. */
    suspend fun forgotPassword(email: String) {
        val response: SignInResponse = ApiClient.request(AuthEndpoints.forgotPassword(email))
        // If the response has no token, any earlier pending token stays in place.
        response.pendingToken?.let { TokenManager.pendingToken = it }
    }

    suspend fun verifyResetCode(code: String) {
        ApiClient.requestVoid(AuthEndpoints.verifyResetCode(code))
    }

    /** Ends the reset: the pending token is spent once the new password is set. */
    suspend fun setNewPassword(password: String) {
        ApiClient.requestVoid(AuthEndpoints.setNewPassword(password))
        // This runs only after the request succeeds. If the request throws, the token stays, so
        // the reset can be retried.
        TokenManager.pendingToken = null
    }

    suspend fun fetchMe(): MeResponse = ApiClient.request(AuthEndpoints.me)

    suspend fun signOut() {
        // The locally stored session is not cleared here.
        ApiClient.requestVoid(AuthEndpoints.signOut)
    }
}
