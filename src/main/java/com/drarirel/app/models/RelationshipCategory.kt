/*
 * Defines the fixed set of relationship categories. Each entry carries a wire string in value,
 * plus UI text, an icon name, example hints and a suggested minimum count, all computed by
 * exhaustive when blocks. The custom serializer writes value unchanged when encoding and calls
 * fromApiValue when decoding. That lookup is lenient: case, spacing and punctuation are ignored, a
 * few friend aliases are recognized, and anything unknown resolves to a fallback instead of
 * throwing.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable(with = RelationshipCategorySerializer::class)
enum class RelationshipCategory(val value: String) {
    HOUSEHOLD("household"),
    CLOSE_FAMILY("close-family"),
    EXTENDED_FAMILY("extended-family"),
    BEST_FRIENDS("best-friends"),
    CLOSE_FRIENDS("close-friends"),
    FRIENDS("friends"),
    NEIGHBORS("neighbors"),
    COWORKERS("coworkers"),
    FAITH_COMMUNITY("faith-community"),
    SCHOOL_PTA("school-pta"),
    SPORTS_RECREATION("sports-recreation"),
    HOBBY_GROUPS("hobby-groups"),
    COMMUNITY_REGULARS("community-regulars"),
    RECENT_MEALS("recent-meals"),
    WHO_DID_WE_MISS("who-did-we-miss"),
    FIELD_CANVASS("field-canvass"),
    ORGANIZING_SPREADSHEET("organizing-spreadsheet");

    /**
     * Label shown to the user. It is not derived from value, so changing one does not change the
     * other. Adding an entry needs a new branch here and in every getter below, because each when
     * is used as an expression with no else branch.
     */
    val displayName: String
        get() = when (this) {
            HOUSEHOLD -> "Household"
            CLOSE_FAMILY -> "Close Family"
            EXTENDED_FAMILY -> "Extended Family"
            BEST_FRIENDS -> "Best Friends"
            CLOSE_FRIENDS -> "Close Friends"
            FRIENDS -> "Friends"
            NEIGHBORS -> "Relational Contact"
            COWORKERS -> "Coworkers"
            FAITH_COMMUNITY -> "Faith Community"
            SCHOOL_PTA -> "School / PTA"
            SPORTS_RECREATION -> "Sports & Recreation"
            HOBBY_GROUPS -> "Hobby Groups"
            COMMUNITY_REGULARS -> "Community Regulars"
            RECENT_MEALS -> "Recent Meals"
            WHO_DID_WE_MISS -> "Who Did We Miss?"
            FIELD_CANVASS -> "Field Canvass"
            ORGANIZING_SPREADSHEET -> "Organizing Spreadsheet"
        }

    /**
     * Icon identifier as a plain name string; this enum only supplies the name and does not turn
     * it into an image.
     */
    val icon: String
        get() = when (this) {
            HOUSEHOLD -> "house"
            CLOSE_FAMILY -> "favorite"
            EXTENDED_FAMILY -> "group"
            BEST_FRIENDS -> "star"
            CLOSE_FRIENDS -> "people"
            FRIENDS -> "person"
            NEIGHBORS -> "connect_without_contact"
            COWORKERS -> "work"
            FAITH_COMMUNITY -> "volunteer_activism"
            SCHOOL_PTA -> "school"
            SPORTS_RECREATION -> "sports"
            HOBBY_GROUPS -> "palette"
            COMMUNITY_REGULARS -> "storefront"
            RECENT_MEALS -> "restaurant"
            WHO_DID_WE_MISS -> "help"
            FIELD_CANVASS -> "directions_walk"
            ORGANIZING_SPREADSHEET -> "table_chart"
        }

    /**
     * Prompt phrased as a question about the people who belong in this category.
     */
    val question: String
        get() = when (this) {
            HOUSEHOLD -> "Who lives in your household?"
            CLOSE_FAMILY -> "Who are your closest family members?"
            EXTENDED_FAMILY -> "What about extended family?"
            BEST_FRIENDS -> "Who are your best friends?"
            CLOSE_FRIENDS -> "Who else are you close friends with?"
            FRIENDS -> "Which friends should you reach out to?"
            NEIGHBORS -> "Who are your neighbors?"
            COWORKERS -> "Who do you work with?"
            FAITH_COMMUNITY -> "Who do you know from your faith community?"
            SCHOOL_PTA -> "Who do you know from school or PTA?"
            SPORTS_RECREATION -> "Who do you know from sports or recreation?"
            HOBBY_GROUPS -> "Who do you know from hobby groups?"
            COMMUNITY_REGULARS -> "Who do you see regularly in your community?"
            RECENT_MEALS -> "Who have you shared a meal with recently?"
            WHO_DID_WE_MISS -> "Anyone else we may have missed?"
            FIELD_CANVASS -> "Who did you meet while canvassing?"
            ORGANIZING_SPREADSHEET -> "Who is on your organizing list?"
        }

    val examples: List<String>
        get() = when (this) {
            HOUSEHOLD -> listOf("Spouse / partner", "Kids (18+)", "Roommates")
            CLOSE_FAMILY -> listOf("Parents", "Siblings", "In-laws")
            EXTENDED_FAMILY -> listOf("Aunts, uncles", "Cousins", "Grandparents")
            BEST_FRIENDS -> listOf("Childhood friends", "College friends", "Your inner circle")
            CLOSE_FRIENDS -> listOf("Friend groups", "Couples you hang out with")
            FRIENDS -> listOf("Old friends", "Casual friends", "People you keep in touch with")
            NEIGHBORS -> listOf("Next door", "Down the street", "Apartment building")
            COWORKERS -> listOf("Desk neighbors", "Lunch crew", "Work friends")
            FAITH_COMMUNITY -> listOf("Church, mosque, temple", "Bible study", "Volunteer groups")
            SCHOOL_PTA -> listOf("Other parents", "Teachers", "Coaches")
            SPORTS_RECREATION -> listOf("Teammates", "Gym buddies", "Running club")
            HOBBY_GROUPS -> listOf("Book club", "Gaming group", "Craft circle")
            COMMUNITY_REGULARS -> listOf("Coffee shop", "Dog park", "Local bar")
            RECENT_MEALS -> listOf("Dinner party guests", "Brunch crew")
            WHO_DID_WE_MISS -> listOf("Anyone else!", "People from other circles")
            FIELD_CANVASS -> listOf("Door knocks", "Street conversations", "Community events")
            ORGANIZING_SPREADSHEET -> listOf("Imported contacts", "List members")
        }

    /**
     * Suggested number of people to list, ranging from 0 to 3; the last three categories return 0,
     * so nothing is suggested for them.
     */
    val minSuggested: Int
        get() = when (this) {
            HOUSEHOLD -> 1
            CLOSE_FAMILY, EXTENDED_FAMILY -> 2
            BEST_FRIENDS -> 3
            CLOSE_FRIENDS -> 3
            FRIENDS -> 3
            NEIGHBORS -> 2
            COWORKERS -> 2
            FAITH_COMMUNITY -> 2
            SCHOOL_PTA -> 2
            SPORTS_RECREATION -> 1
            HOBBY_GROUPS -> 1
            COMMUNITY_REGULARS -> 1
            RECENT_MEALS -> 1
            WHO_DID_WE_MISS -> 0
            FIELD_CANVASS -> 0
            ORGANIZING_SPREADSHEET -> 0
        }

    companion object {
        /**
         * Resolves a raw string in three steps: normalize it, check the friend aliases, then
         * compare it against each entry's normalized value. Null, blank or punctuation-only input
         * goes straight to fallback. Example: " Close_Family " becomes "closefamily", which equals
         * the normalized "close-family", so the result is CLOSE_FAMILY. "Good Friend" becomes
         * "goodfriend" and hits the alias branch for CLOSE_FRIENDS.
         */
        fun fromApiValue(
            rawValue: String?,
            fallback: RelationshipCategory = WHO_DID_WE_MISS
        ): RelationshipCategory {
            val token = normalizeCategoryKey(rawValue) ?: return fallback
            // Aliases are checked before the entry scan so singular and informal forms resolve;
            // only three categories have aliases.
            when (token) {
                "friend", "friends" -> return FRIENDS
                "bestfriends", "bestfriend" -> return BEST_FRIENDS
                "goodfriends", "goodfriend", "closefriends", "closefriend" -> return CLOSE_FRIENDS
            }
            // Linear scan over entries in declaration order, re-normalizing each value on every
            // call. Unaliased tokens such as the singular "coworker" fall through to fallback.
            return entries.firstOrNull { entry ->
                normalizeCategoryKey(entry.value) == token
            } ?: fallback
        }

        /**
         * Trims, lowercases and keeps only letter or digit characters, so "Best-Friends",
         * "best_friends" and "BEST FRIENDS" all become "bestfriends". isLetterOrDigit also accepts
         * non-ASCII letters. Returns null for null input or when nothing survives filtering.
         */
        private fun normalizeCategoryKey(rawValue: String?): String? {
            val normalized = rawValue
                ?.trim()
                ?.lowercase()
                ?.filter { it.isLetterOrDigit() }
                .orEmpty()

            return normalized.ifEmpty { null }
        }
    }
}
