/*
 * Defines three voter segments, each serialized as its hyphenated SerialName string, with a
 * user-facing label and a numeric ranking.
 */
package com.drarirel.app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VoterSegment(val value: String) {
    @SerialName("super-voter")
    SUPER_VOTER("super-voter"),
    
    @SerialName("sometimes-voter")
    SOMETIMES_VOTER("sometimes-voter"),
    
    @SerialName("rarely-voter")
    RARELY_VOTER("rarely-voter");
    
    val displayName: String
        get() = when (this) {
            // The super-voter segment is labelled "Regular Voter", so the label differs from the
            // enum name.
            SUPER_VOTER -> "Regular Voter"
            SOMETIMES_VOTER -> "Sometimes Voter"
            RARELY_VOTER -> "Rarely Voter"
        }
    
    /**
     * The ranking does not follow declaration order: super is 3, rarely is 2 and sometimes is 1.
     */
    val priority: Int
        get() = when (this) {
            SUPER_VOTER -> 3
            SOMETIMES_VOTER -> 1
            RARELY_VOTER -> 2
        }
}
