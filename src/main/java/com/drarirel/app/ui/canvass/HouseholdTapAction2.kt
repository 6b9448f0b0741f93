/*
 * Binds one household to a tap handler so the handler can be called without arguments.
 */
package com.drarirel.app.ui.canvass

import com.drarirel.app.models.Household

private class HouseholdTapAction2(
    private val onHouseholdTap: (Household) -> Unit,
    private val household: Household,
) : () -> Unit {
    override fun invoke() {
        onHouseholdTap(household)
    }
}
