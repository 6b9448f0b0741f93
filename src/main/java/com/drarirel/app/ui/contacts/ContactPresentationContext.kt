/*
 * Tells which of two screens, PEOPLE or NEARBY, is presenting a contact.
 */
package com.drarirel.app.ui.contacts

internal enum class ContactPresentationContext {
    PEOPLE,
    NEARBY,
}
