/*
 * Packs everything needed to finish a people outreach step into a function object, so that a later
 * result can be passed in as a single argument. When invoked, it forwards every stored value plus
 * that result to handleOutreachResult and returns what that call returns.
 */
package com.drarirel.app.ui.navigation

import android.content.Context
import com.drarirel.app.models.ContactOutcome
import com.drarirel.app.models.OutreachMethod
import com.drarirel.app.models.VolunteerInterest
import com.drarirel.app.ui.contacts.SafeVoterRecord
import com.drarirel.app.viewmodels.ContactsViewModel
import com.drarirel.app.viewmodels.NearbyViewModel
import kotlinx.coroutines.CoroutineScope
import com.drarirel.app.ui.contacts.ContactOutcome as UiContactOutcome

/**
 * Implements the (Any?) -> Any? function type, so it can be passed wherever such a callback is
 * expected, and all of its fields are fixed at construction.
 */
internal class PeopleOutreachCallback(
    val scope: CoroutineScope,
    val voter: SafeVoterRecord,
    val flag: Boolean,
    val method: OutreachMethod,
    val outcome: ContactOutcome,
    val uiOutcome: UiContactOutcome,
    val value: String?,
    val interest: VolunteerInterest,
    val params: Map<*, *>,
    val name: String?,
    val context: Context,
    val voterIds: Set<String>,
    val nearbyVM: NearbyViewModel,
    val contactsVM: ContactsViewModel,
) : (Any?) -> Any? {
    /**
     * The argument must be a Boolean, and any other value, null included, makes the cast throw.
     */
    override fun invoke(success: Any?): Any? {
        return handleOutreachResult(
            scope = scope,
            voter = voter,
            flag = flag,
            method = method,
            outcome = outcome,
            uiOutcome = uiOutcome,
            value = value,
            interest = interest,
            params = params,
            name = name,
            context = context,
            voterIds = voterIds,
            nearbyVM = nearbyVM,
            contactsVM = contactsVM,
            success = success as Boolean,
        )
    }
}
