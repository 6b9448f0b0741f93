/*
 * Finds the stored person entry that a nearby selection is linked to.
 */
package com.drarirel.app.ui.nearby

import com.drarirel.app.models.PersonEntry

internal fun resolveNearbyPersistedContact(
    selection: NearbyDetailSelection,
    personEntries: List<PersonEntry>,
): PersonEntry? {
    // With no linked id there is no lookup; if ids repeat, the first matching entry wins.
    val linkedContactId = selection.linkedContactId ?: return null
    return personEntries.firstOrNull { it.id == linkedContactId }
}
