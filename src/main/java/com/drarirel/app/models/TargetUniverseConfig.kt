package com.drarirel.app.models

import kotlinx.serialization.Serializable

/** Per election, "voted" or "did-not-vote" for voters in the campaign's target universe; null ignores it. */
@Serializable
data class TargetUniverseConfig(
    val vh2024G: String? = null,
    val vh2022G: String? = null,
    val vh2020G: String? = null,
    val vh2024P: String? = null,
    val vh2022P: String? = null,
    val vh2020P: String? = null,
)
