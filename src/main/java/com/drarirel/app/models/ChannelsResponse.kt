/*
 * Wraps a list of messaging channels under a single channels key for serialization.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelsResponse(val channels: List<MessagingChannel>)
