package com.drarirel.app.models

import kotlinx.serialization.Serializable

/** Optional script content for canvassing. */
@Serializable
data class CanvassScriptConfig(
    val introduction: String? = null,
    val talkingPoints: String? = null,
    val closing: String? = null,
    val steps: List<CanvassScriptStep>? = null
)
