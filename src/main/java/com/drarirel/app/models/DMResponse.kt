/*
 * Serializable payload holding one channelId string, which decoding requires.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class DMResponse(val channelId: String)
