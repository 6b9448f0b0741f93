/*
 * Serializable match-confirmation body: a status plus an optional selected index, defaulting to
 * null.
 */
package com.drarirel.app.services.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmMatchBody(val status: String, val selectedIndex: Int? = null)
