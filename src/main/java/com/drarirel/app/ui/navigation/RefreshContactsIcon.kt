/*
 * Shows a loading spinner or a refresh icon, depending on the view model's isLoading flag. Both
 * are 18 dp, so the slot keeps its size when one replaces the other.
 */
package com.drarirel.app.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drarirel.app.ui.theme.ThresholdColors
import com.drarirel.app.viewmodels.ContactsViewModel

/** Spinner while contacts load, refresh icon otherwise. */
@Composable
fun RefreshContactsIcon(contactsVM: ContactsViewModel) {
    // Only isLoading picks the branch; nothing else on the view model is read here.
    if (contactsVM.isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = ThresholdColors.vcTeal,
            strokeWidth = 2.dp,
        )
    } else {
        // Only this branch has a content description; the spinner passes none.
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Refresh contacts",
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.96f),
        )
    }
}
