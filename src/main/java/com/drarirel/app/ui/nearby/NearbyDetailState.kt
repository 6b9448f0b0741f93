package com.drarirel.app.ui.nearby

import com.drarirel.app.models.PersonEntry
import com.drarirel.app.models.PersonEntry as UiPersonEntry

/**
 * Returns null when the selection has no linked id or no entry with that id is present.
 */
internal fun resolveNearbyPersistedContact(
    selection: NearbyDetailSelection,
    personEntries: List<PersonEntry>,
    modelPersonToUi: (PersonEntry) -> UiPersonEntry,
): UiPersonEntry? {
    val linkedContactId = selection.linkedContactId ?: return null
    // Only the first entry with a matching id is converted.
    return personEntries.firstOrNull { it.id == linkedContactId }?.let(modelPersonToUi)
}
