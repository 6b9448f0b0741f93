/*
 * Holds a name-and-phone row whose id defaults to a fresh random UUID.
 */
package com.drarirel.app.ui.contacts

import java.util.UUID

data class WizardEntry(
    val id: String = UUID.randomUUID().toString(),
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = ""
)
