/*
 * Records one election name and whether a vote was cast in it.
 */
package com.drarirel.app.ui.contacts

data class VoteHistoryEntry(
    val election: String = "",
    val voted: Boolean = false
)
