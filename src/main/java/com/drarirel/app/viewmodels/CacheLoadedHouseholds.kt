/*
 * Hands the view model's current households list to the repository's cache.
 */
package com.drarirel.app.viewmodels

fun CanvassViewModel.cacheLoadedHouseholds() {
    repository.cacheHouseholds(households)
}
