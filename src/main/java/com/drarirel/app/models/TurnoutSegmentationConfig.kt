/*
 * Serializable turnout segmentation settings, with separate bucket configs for general and primary
 * elections.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization accepts input that omits any of its
 * keys.
 */
@Serializable
data class TurnoutSegmentationConfig(
    val electionType: String? = null,
    val general: TurnoutBucketConfig? = null,
    val primary: TurnoutBucketConfig? = null,
    val primaryZeroGeneralRegular: String? = null,
    val enabled: Boolean? = null,
    val electionIds: List<String>? = null
)
