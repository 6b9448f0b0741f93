/*
 * Serializable wrapper for a response whose one field, message, holds a TeamMessage.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(val message: TeamMessage)
