/*
 * Stops the canvass view model's auto-refresh when the Compose disposable effect that returns it
 * is disposed.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.runtime.DisposableEffectResult

import com.drarirel.app.viewmodels.CanvassViewModel

class StopAutoRefreshOnDispose(private val viewModel: CanvassViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopAutoRefresh()
    }
}
