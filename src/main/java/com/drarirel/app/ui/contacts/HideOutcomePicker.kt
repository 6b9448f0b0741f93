/*
 * Callable object that closes the outcome picker by setting its shared visibility flag to false.
 */
package com.drarirel.app.ui.contacts

import androidx.compose.runtime.MutableState

internal class HideOutcomePicker(
    private val showOutcomePickerState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOutcomePickerState.value = false
    }
}
