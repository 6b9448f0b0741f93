/*
 * Builds the request descriptions that subscribe or unsubscribe a device push token. Each pairs a
 * fixed POST path with a serializable body whose platform is always "android".
 */
package com.drarirel.app.services.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

/**
 * Push notification endpoint builders.
 */
object PushEndpoints {

    fun registerDevice(token: String): ApiEndpoint = ApiEndpoint(
        path = "/api/push/subscribe",
        method = HttpMethod.Post,
        body = RegisterDeviceBody(deviceToken = token, platform = "android")
    )

    fun unregisterDevice(token: String): ApiEndpoint = ApiEndpoint(
        path = "/api/push/unsubscribe",
        method = HttpMethod.Post,
        body = UnregisterDeviceBody(deviceToken = token, platform = "android")
    )

    /**
     * Has the same fields as UnregisterDeviceBody, so the two requests differ only by path.
     */
    @Serializable
    private data class RegisterDeviceBody(
        val deviceToken: String,
        val platform: String
    )

    @Serializable
    private data class UnregisterDeviceBody(
        val deviceToken: String,
        val platform: String
    )
}
