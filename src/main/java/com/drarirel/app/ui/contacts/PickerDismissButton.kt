/*
 * Composable Cancel text button that closes the outcome picker by setting the shared visibility
 * flag to false, without recording any outcome.
 */
package com.drarirel.app.ui.contacts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PickerDismissButton(
    private val showOutcomePickerState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showOutcomePickerState.value = false }, content = { Text("Cancel") })
    }
}
