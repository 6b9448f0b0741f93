/*
 * Pairs a teammate's id with a name and role for selection.
 */
package com.drarirel.app.ui.messaging

data class TeammateOption(
    val id: String,
    val name: String,
    val role: String
)
