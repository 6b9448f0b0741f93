/*
 * Models one user's membership in a messaging channel.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded, and userName and userEmail can be reassigned
 * after creation.
 */
@Serializable
data class ChannelMember(
    val id: String,
    val channelId: String,
    val userId: String,
    val role: String,
    val lastReadAt: String? = null,
    val muted: Boolean,
    val joinedAt: String,
    var userName: String? = null,
    var userEmail: String? = null,
)
