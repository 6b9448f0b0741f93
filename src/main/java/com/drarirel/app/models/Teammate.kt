/*
 * Serializable record of one teammate that also exposes userId as id.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Teammate(
    val userId: String,
    val name: String,
    val email: String,
    val role: String,
) {
    val id: String get() = userId
}
