package com.drarirel.app.models

import kotlinx.serialization.Serializable

/** Answer to a verified 2FA code: the new session and what /api/auth/me would return. */
@Serializable
data class VerifyCodeResponse(
    val sessionToken: String? = null,
    val campaignId: String? = null,
    val user: User? = null,
    val memberships: List<Membership>? = null,
    val activeMembership: Membership? = null,
)
