/*
 * Hands the view model's current stats to the repository's cache.
 */
package com.drarirel.app.viewmodels

fun CanvassViewModel.cacheLoadedStats() {
    repository.cacheStats(stats)
}
