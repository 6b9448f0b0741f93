/*
 * Fetches households around a coordinate from the repository, with a page size of 500.
 */
package com.drarirel.app.viewmodels

import com.google.android.gms.maps.model.LatLng
import com.drarirel.app.models.HouseholdsResponse

suspend fun CanvassViewModel.fetchHouseholdsAt(coord: LatLng): HouseholdsResponse =
    repository.fetchHouseholds(coord.latitude, coord.longitude, pageSize = 500)
