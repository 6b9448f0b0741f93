package com.drarirel.app.models

import kotlinx.serialization.Serializable

/** Optional candidate display info. */
@Serializable
data class CandidateInfoConfig(
    val name: String? = null,
    val party: String? = null,
    val office: String? = null
)
