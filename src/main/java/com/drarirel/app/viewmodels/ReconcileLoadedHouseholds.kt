package com.drarirel.app.viewmodels

import com.drarirel.app.models.Household

/**
 * Merges fetched households with local ones; local writes younger than 90,000 ms (90 seconds) are
 * passed along for reconciliation.
 */
suspend fun CanvassViewModel.reconcileLoadedHouseholds(fetched: List<Household>) =
    repository.reconcileFetchedHouseholds(
        fetched,
        households,
        recentWriteTimestamps.toMap(),
        90_000L,
    ).let { filterMockHouseholdsForActiveMode(it) }
