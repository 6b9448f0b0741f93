/*
 * Serializable record that tags a client-side change with an id, a sequence number, a device id
 * and a creation time in epoch milliseconds.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ClientMutationMetadata(
    val clientMutationId: String,
    val clientSequence: Long,
    val clientDeviceId: String,
    val clientCreatedAtEpochMs: Long,
)
