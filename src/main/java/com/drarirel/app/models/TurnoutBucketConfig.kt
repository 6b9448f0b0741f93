/*
 * Serializable holder of four optional strings; any field missing when decoded becomes null.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class TurnoutBucketConfig(
    val zero: String? = null,
    val one: String? = null,
    val two: String? = null,
    val three: String? = null,
)
