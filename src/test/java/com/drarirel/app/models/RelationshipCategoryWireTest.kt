/*
 * Checks the JSON form of RelationshipCategory through kotlinx.serialization. Encoding writes
 * hyphenated names. Decoding accepts variant spellings and maps values it cannot match onto
 * WHO_DID_WE_MISS instead of failing.
 */
package com.drarirel.app.models

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** Contacts carry their category to and from the backend in its hyphenated wire form. */
class RelationshipCategoryWireTest {
    /**
     * A list serializer lets one call encode or decode several categories, which are then compared
     * element by element in order.
     */
    private val categories = ListSerializer(RelationshipCategory.serializer())

    @Test
    fun writesTheCanonicalValueAndReadsAliasesAndUnknownsLeniently() {
        assertEquals(
            """["best-friends","faith-community"]""",
            Json.encodeToString(categories, listOf(RelationshipCategory.BEST_FRIENDS, RelationshipCategory.FAITH_COMMUNITY)),
        )
        // Padding, case, underscores, spaces and other wordings still resolve: " Best_Friend "
        // gives BEST_FRIENDS and "good friends" gives CLOSE_FRIENDS.
        assertEquals(
            listOf(
                RelationshipCategory.BEST_FRIENDS,
                RelationshipCategory.CLOSE_FRIENDS,
                RelationshipCategory.FRIENDS,
                RelationshipCategory.SCHOOL_PTA,
                RelationshipCategory.WHO_DID_WE_MISS,
                RelationshipCategory.WHO_DID_WE_MISS,
            ),
            Json.decodeFromString(categories, """[" Best_Friend ","good friends","friend","School PTA","","aliens"]"""),
        )
    }
}
