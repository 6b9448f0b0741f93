/*
 * Adapts the view model's recordStatus to a four-argument function type by supplying the captured
 * household's id, so callers pass only status, optional sub-status, note and survey responses.
 */
package com.drarirel.app.ui.canvass

import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.Household
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.viewmodels.CanvassViewModel

private class RecordCanvassStatus(
    private val viewModel: CanvassViewModel,
    private val household: Household,
) : (CanvassStatus, OtherSubStatus?, String?, Map<String, String>?) -> Unit {
    override fun invoke(status: CanvassStatus, subStatus: OtherSubStatus?, note: String?, surveyResponses: Map<String, String>?) {
        viewModel.recordStatus(household.id, status, subStatus, note, surveyResponses)
    }
}
