/*
 * Zero-argument callable that passes its captured household to the tap handler when invoked.
 */
package com.drarirel.app.ui.canvass

import com.drarirel.app.models.Household

private class HouseholdTapAction(
    private val onHouseholdTap: (Household) -> Unit,
    private val household: Household,
) : () -> Unit {
    override fun invoke() {
        onHouseholdTap(household)
    }
}
