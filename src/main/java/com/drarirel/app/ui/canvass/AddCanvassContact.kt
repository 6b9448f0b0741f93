/*
 * Records a field-canvass contact through the contacts view model, and can be passed anywhere a
 * suspending four-argument function is expected.
 */
package com.drarirel.app.ui.canvass

import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.viewmodels.ContactsViewModel

class AddCanvassContact(private val contactsViewModel: ContactsViewModel) : suspend (String?, String?, String?, String) -> Unit {
    override suspend operator fun invoke(
        firstName: String?,
        lastName: String?,
        contactOutcome: String?,
        entryMethod: String
    ) {
        // Null names become empty strings, while a null outcome is passed on unchanged.
        contactsViewModel.addContact(
            firstName = firstName.orEmpty(),
            lastName = lastName.orEmpty(),
            category = RelationshipCategory.FIELD_CANVASS,
            contactOutcome = contactOutcome,
            entryMethod = entryMethod
        )
    }
}
