/*
 * Serializable wrapper carrying one channel id string, serialized under the key channelId by
 * default.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateChannelResponse(
    val channelId: String
)
