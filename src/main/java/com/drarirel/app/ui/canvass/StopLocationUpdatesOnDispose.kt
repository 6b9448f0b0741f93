/*
 * Stops the canvass view model's location updates when the owning Compose disposable effect leaves
 * composition or restarts.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.runtime.DisposableEffectResult

import com.drarirel.app.viewmodels.CanvassViewModel

class StopLocationUpdatesOnDispose(private val viewModel: CanvassViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopLocationUpdates()
    }
}
