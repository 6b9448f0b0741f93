/*
 * Holds a household's before-and-after status change plus an idempotency key; id defaults to a
 * random UUID.
 */
package com.drarirel.app.models

import java.util.UUID

data class PendingAction(
    val id: String = UUID.randomUUID().toString(),
    val householdId: String,
    val previousStatus: CanvassStatus,
    val newStatus: CanvassStatus,
    val idempotencyKey: String
)
