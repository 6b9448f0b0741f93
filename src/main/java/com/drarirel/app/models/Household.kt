/*
 * Holds one canvassing household as a serializable value and derives display, sorting and grouping
 * strings from its stored fields. Each derived property is recomputed on every access from the
 * constructor values, so nothing is cached between calls. The address-based keys treat the first
 * space-separated token of address as the house number and the rest as the street name. The status
 * label and the relative visit time are also derived here.
 */
package com.drarirel.app.models

import com.google.android.gms.maps.model.LatLng
import kotlinx.serialization.Serializable

@Serializable
data class Household(
    val id: String,
    val firstName: String,
    val lastName: String,
    val address: String,
    val apt: String? = null,
    val city: String,
    val zip: String,
    val lat: Double,
    val lng: Double,
    val party: String? = null,
    val birthYear: Int? = null,
    val canvassStatus: CanvassStatus,
    val lastVisitedAt: String? = null,
    val lastNote: String? = null,
    val subStatus: String? = null,
    val surveyResponses: Map<String, String>? = null,
    val latestMutationId: String? = null,
    val latestClientSequence: Long? = null,
    val latestClientDeviceId: String? = null,
    val latestClientCreatedAtEpochMs: Long? = null
) {
    val fullName: String
        get() = "$firstName $lastName"

    val initials: String
        get() {
            val f = firstName.take(1).uppercase()
            val l = lastName.take(1).uppercase()
            return "$f$l"
        }

    val displayAddress: String
        get() = if (!apt.isNullOrEmpty()) "$address, $apt" else address

    val calloutLabel: String
        get() {
            // For "12 Oak St" and last name "Smith" this gives "Smith 12", or "Smith 12, 3B" when
            // apt is "3B".
            val streetNumber = address.split(" ").firstOrNull() ?: ""
            return if (!apt.isNullOrEmpty()) "$lastName $streetNumber, $apt"
            else "$lastName $streetNumber"
        }

    val coordinate: LatLng
        get() = LatLng(lat, lng)

    /** Sort key of lowercase street name, then house number (0 if not numeric). */
    val addressSortKey: Pair<String, Int>
        get() {
            val parts = address.split(" ")
            // A non-numeric first token such as "12A" sorts as 0, yet it is still dropped from the
            // street part.
            val number = parts.firstOrNull()?.toIntOrNull() ?: 0
            val street = parts.drop(1).joinToString(" ").lowercase()
            return Pair(street, number)
        }

    val addressGroupKey: String
        get() {
            val parts = address.split(" ")
            val number = parts.firstOrNull() ?: ""
            val street = parts.drop(1).joinToString(" ")
            val unit = (apt ?: "").lowercase()
            // For address "12 Oak St" and apt "3B" the key is "oak st_12_3b". Without an apt the
            // key ends in an underscore. The number token is not lowercased.
            return "${street.lowercase()}_${number}_$unit"
        }

    val statusDisplayLabel: String
        get() {
            // Only an OTHER status with a subStatus looks up a finer label. A subStatus that
            // matches no entry falls back to the main status label.
            if (canvassStatus == CanvassStatus.OTHER && subStatus != null) {
                return OtherSubStatus.entries.find { it.value == subStatus }?.label ?: canvassStatus.label
            }
            return canvassStatus.label
        }

    val walkListStatusLabel: String
        get() = statusDisplayLabel

    val relativeVisitString: String?
        get() {
            val dateString = lastVisitedAt ?: return null
            try {
                // Parse ISO8601 string
                val date = java.time.Instant.from(java.time.format.DateTimeFormatter.ISO_INSTANT.parse(dateString))
                val diffSeconds = java.time.Duration.between(date, java.time.Instant.now()).seconds
                
                return when {
                    // Integer division truncates, so 5399 seconds gives "Visited 1h ago" and 59
                    // seconds gives "Visited 0m ago".
                    diffSeconds < 3600 -> "Visited ${diffSeconds / 60}m ago"
                    diffSeconds < 86400 -> "Visited ${diffSeconds / 3600}h ago"
                    else -> "Visited ${diffSeconds / 86400}d ago"
                }
            } catch (e: Exception) {
                try {
                    // ISO_DATE_TIME also parses strings with no offset, but Instant.from then
                    // throws, so such a value ends in null.
                    val date = java.time.Instant.from(java.time.format.DateTimeFormatter.ISO_DATE_TIME.parse(dateString))
                    val diffSeconds = java.time.Duration.between(date, java.time.Instant.now()).seconds
                    return when {
                        diffSeconds < 3600 -> "Visited ${diffSeconds / 60}m ago"
                        diffSeconds < 86400 -> "Visited ${diffSeconds / 3600}h ago"
                        else -> "Visited ${diffSeconds / 86400}d ago"
                    }
                } catch (e2: Exception) {
                    return null
                }
            }
        }
}
