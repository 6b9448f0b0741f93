package com.drarirel.app.ui.contacts

/**
 * Three-way answer; MAYBE keeps undecided volunteers distinct from NO.
 */
enum class VolunteerInterest(val displayName: String) {
    YES("Yes"), MAYBE("Maybe"), NO("No")
}
