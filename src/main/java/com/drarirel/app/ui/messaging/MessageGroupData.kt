/*
 * Bundles a list of team messages under one sender's id and name.
 */
package com.drarirel.app.ui.messaging

data class MessageGroupData(
    val id: String,
    val senderId: String,
    val senderName: String,
    val messages: List<TeamMessage>
)
