/*
 * Calls updateAction for the person's id with true and the text method; the call variant differs
 * only in its method.
 */
package com.drarirel.app.ui.navigation

import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.PersonEntry
import com.drarirel.app.viewmodels.ContactsViewModel

internal suspend fun markPersonAsText(contactsVM: ContactsViewModel, existingPerson: PersonEntry) {
    contactsVM.updateAction(existingPerson.id, true, OutreachMethod.TEXT)
}
