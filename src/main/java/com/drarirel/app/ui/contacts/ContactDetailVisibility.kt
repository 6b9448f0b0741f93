/*
 * Groups four independent flags, each deciding whether one contact-detail section is shown.
 */
package com.drarirel.app.ui.contacts

internal data class ContactDetailVisibility(
    val showConversationGuide: Boolean,
    val showLogOutreach: Boolean,
    val showAddToContactListGate: Boolean,
    val showNearbyContactListStatus: Boolean,
)
