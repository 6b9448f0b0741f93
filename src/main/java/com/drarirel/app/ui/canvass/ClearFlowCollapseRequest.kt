/*
 * Callable object that clears the view model's inline-flow collapse request for the captured
 * household's id each time it is invoked.
 */
package com.drarirel.app.ui.canvass

import com.drarirel.app.models.Household
import com.drarirel.app.viewmodels.CanvassViewModel

private class ClearFlowCollapseRequest(
    private val viewModel: CanvassViewModel,
    private val household: Household,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearInlineFlowCollapseRequest(household.id)
    }
}
