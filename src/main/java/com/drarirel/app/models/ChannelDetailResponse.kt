/*
 * Serializable wrapper holding one MessagingChannel under the channel key.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelDetailResponse(
    val channel: MessagingChannel,
)
