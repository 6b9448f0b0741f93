/*
 * Fixed set of membership roles; each constant is serialized under its snake_case name, and its
 * value property holds that same string for use outside serialization.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MembershipRole(val value: String) {
    @SerialName("platform_admin") PLATFORM_ADMIN("platform_admin"),
    @SerialName("org_owner") ORG_OWNER("org_owner"),
    @SerialName("campaign_admin") CAMPAIGN_ADMIN("campaign_admin"),
    @SerialName("organizer") ORGANIZER("organizer"),
    @SerialName("volunteer") VOLUNTEER("volunteer"),
}
