/*
 * Holds one serializable status pill's type, label, icon and style.
 */
package com.drarirel.app.models

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * An id left out gets a new random UUID string.
 */
@Serializable
data class AiCoachStatusPill(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val label: String,
    val icon: String,
    val statusStyle: String
)
