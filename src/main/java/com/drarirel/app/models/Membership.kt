/*
 * Serializable record of a user's membership in a campaign; role is a plain string, and the
 * campaign name, slug and org name default to null when absent from input.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Membership(
    val id: String,
    val userId: String,
    val campaignId: String,
    val role: String,
    val campaignName: String? = null,
    val campaignSlug: String? = null,
    val orgName: String? = null,
    val joinedAt: String,
    val isActive: Boolean,
)
