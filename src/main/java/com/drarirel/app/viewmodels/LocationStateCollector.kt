/*
 * Feeds LocationManager emissions into CanvassViewModel's location fields. Every emission updates
 * diagnostics and the status message, and one carrying a fix also sets the user position and
 * precision flag. A precise fix also updates proximity and invalidates the sort. A usable fix
 * loads households when it is the first fix or none are loaded yet, unless mock canvass data is in
 * use.
 */
package com.drarirel.app.viewmodels

import com.google.android.gms.maps.model.LatLng
import com.drarirel.app.config.AppConstants
import com.drarirel.app.util.LocationManager
import com.drarirel.app.util.MobileLog
import kotlinx.coroutines.flow.FlowCollector

internal class LocationStateCollector(
    private val viewModel: CanvassViewModel
) : FlowCollector<LocationManager.LocationState> {
    override suspend fun emit(locationState: LocationManager.LocationState) {
        viewModel.locationDiagnostics = locationState.diagnostics
        viewModel.locationStatusMessage =
            locationState.error ?: locationState.diagnostics.statusMessage
        // Without a fix, processing stops here and userLocation keeps its previous value.
        val location = locationState.lastLocation ?: return
        val newLatLng = LatLng(location.latitude, location.longitude)
        val previousLocation = viewModel.userLocation
        viewModel.userLocation = newLatLng
        // A non-positive accuracy still moves userLocation but is neither precise nor enough to
        // start household loading.
        val hasUsableAccuracy = location.accuracy > 0f
        // A fix counts as precise when its accuracy radius is at most 20 metres.
        val hasPreciseFix = hasUsableAccuracy && location.accuracy <= CanvassViewModel.ACCURACY_THRESHOLD
        viewModel.hasPreciseUserLocation = hasPreciseFix
        if (hasPreciseFix) {
            viewModel.locationUpdateCount++
            viewModel.updateProximity(location)
            viewModel.invalidateSortIfNeeded()
        }
        // Load households once the first usable fix arrives, or while none are loaded yet.
        if (
            !AppConstants.useMockCanvassData() &&
            hasUsableAccuracy &&
            (
                previousLocation == null || viewModel.households.isEmpty()
                )
        ) {
            MobileLog.i(
                CanvassViewModel.TAG,
                "canvass_location_bootstrap_ready",
                mapOf("has_precise_fix" to hasPreciseFix)
            )
            viewModel.loadHouseholds()
        }
    }
}
