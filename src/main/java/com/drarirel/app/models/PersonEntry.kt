/*
 * Serializable person record that needs only an id and both names; the other details may be null
 * and category defaults to HOUSEHOLD.
 */
package com.drarirel.app.models

import com.drarirel.app.util.titleCased
import kotlinx.serialization.Serializable

@Serializable
data class PersonEntry(
    val id: String,
    val firstName: String,
    val lastName: String,
    val phone: String? = null,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val age: Int? = null,
    val ageRange: String? = null,
    val gender: String? = null,
    val category: RelationshipCategory = RelationshipCategory.HOUSEHOLD,
    val createdAt: Int? = null,
    val entryMethod: String? = null
) {
    val fullName: String get() {
        // Trim drops the joining space when a name is empty: "ann" and "" give "ann" before title
        // casing.
        val raw = "$firstName $lastName".trim()
        return raw.titleCased()
    }
    val initials: String
        get() {
            // An empty name adds no letter, so initials may be one character or empty.
            val f = firstName.firstOrNull()?.uppercaseChar()?.toString() ?: ""
            val l = lastName.firstOrNull()?.uppercaseChar()?.toString() ?: ""
            return "$f$l"
        }
}
