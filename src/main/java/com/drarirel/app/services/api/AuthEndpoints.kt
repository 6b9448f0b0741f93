/*
 * Builds ApiEndpoint descriptions for the authentication routes, each pairing a path, an HTTP
 * method and an optional request body. Functions that take user input wrap it in a private
 * serializable body class, so callers never construct payloads themselves.
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

object AuthEndpoints {
    fun signIn(email: String, password: String, product: String? = null) =
        ApiEndpoint("/api/auth/sign-in", HttpMethod.Post,
            SignInBody(email, password, product)
        )

    fun verifyCode(code: String) =
        ApiEndpoint("/api/auth/verify-code", HttpMethod.Post, CodeBody(code))

    fun resendCode() =
        ApiEndpoint("/api/auth/resend-code", HttpMethod.Post)

    fun forgotPassword(email: String) =
        ApiEndpoint("/api/auth/forgot-password", HttpMethod.Post, EmailBody(email))

    fun verifyResetCode(code: String) =
        ApiEndpoint("/api/auth/verify-reset-code", HttpMethod.Post, CodeBody(code))

    fun setNewPassword(password: String) =
        ApiEndpoint("/api/auth/set-new-password", HttpMethod.Post, PasswordBody(password))

    /**
     * Endpoints without arguments are plain properties created once with the object; this one
     * leaves the method to ApiEndpoint's default.
     */
    val me = ApiEndpoint("/api/auth/me")
    val signOut = ApiEndpoint("/api/auth/sign-out", HttpMethod.Post)

    @Serializable private data class SignInBody(
        val email: String,
        val password: String,
        val product: String? = null)
    /**
     * Shared by verifyCode and verifyResetCode; only the path tells the two requests apart.
     */
    @Serializable private data class CodeBody(val code: String)
    @Serializable private data class EmailBody(val email: String)
    @Serializable private data class PasswordBody(val password: String)
}
