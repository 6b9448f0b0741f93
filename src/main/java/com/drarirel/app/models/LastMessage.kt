/*
 * Serializable message summary; every field is required, and createdAt stays a raw string.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class LastMessage(
    val id: String,
    val content: String,
    val senderId: String,
    val senderName: String,
    val createdAt: String
)
