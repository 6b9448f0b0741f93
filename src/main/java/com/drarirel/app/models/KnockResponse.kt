/*
 * Serializable knock result: a required success flag, with every other field nullable and
 * defaulting to null when missing.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class KnockResponse(
    val success: Boolean,
    val knockId: String? = null,
    val latestMutationId: String? = null,
    val latestClientSequence: Long? = null,
    val latestClientDeviceId: String? = null,
    val latestClientCreatedAtEpochMs: Long? = null,
)
