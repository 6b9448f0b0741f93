package com.drarirel.app.viewmodels

import com.drarirel.app.models.Household

/**
 * Merges fetched households with local ones; local writes younger than RECENT_WRITE_WINDOW_MS (90
 * seconds) are passed along for reconciliation.
 */
suspend fun CanvassViewModel.reconcileLoadedHouseholds(fetched: List<Household>) =
    repository.reconcileFetchedHouseholds(
        fetched,
        households,
        recentWriteTimestamps.toMap(),
        CanvassViewModel.RECENT_WRITE_WINDOW_MS,
    ).let { filterMockHouseholdsForActiveMode(it) }
