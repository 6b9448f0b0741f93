/*
 * Summarizes a channel's latest message; every field defaults to an empty string.
 */
package com.drarirel.app.ui.messaging

data class LastMessage(
    val content: String = "",
    val senderName: String = "",
    val createdAt: String = ""
)
