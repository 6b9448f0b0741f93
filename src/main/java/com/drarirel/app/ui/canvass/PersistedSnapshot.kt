/*
 * Bundles a nullable status, sub-status and note with a string response map into one value.
 */
package com.drarirel.app.ui.canvass

import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.OtherSubStatus

/**
 * Equality and copy() cover all four fields.
 */
internal data class PersistedSnapshot(
    val status: CanvassStatus?,
    val subStatus: OtherSubStatus?,
    val responses: Map<String, String>,
    val note: String?,
)
