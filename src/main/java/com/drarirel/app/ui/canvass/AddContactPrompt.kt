/*
 * Renders an empty-state block for a lazy list when no households are shown: an icon, a heading,
 * an explanatory line and a full-width button. The button's click goes straight to the caller's
 * onAddContact callback. The composable keeps no state of its own, so what happens after the tap
 * is decided entirely by that callback. It extends LazyItemScope, so it can only be called from
 * inside a lazy list item.
 */
package com.drarirel.app.ui.canvass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactMail
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarirel.app.ui.theme.ThresholdColors

@Composable
internal fun LazyItemScope.EmptyHouseholdsState(onAddContact: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, so accessibility services skip it; the heading and
        // button text carry the meaning.
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = ThresholdColors.canvassBlue,
        )
        // The tighter 6dp spacing keeps the heading and its explanation together as one group
        // inside the outer column's 16dp gaps.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Sign Up a Contact",
                color = ThresholdColors.canvassInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "No registered households nearby. Add anyone you've spoken to and we'll match them to the voter file.",
                color = ThresholdColors.canvassMutedInk,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The click is handed straight to onAddContact without being wrapped.
        Button(
            onClick = onAddContact,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThresholdColors.canvassBlue,
                contentColor = Color.White,
            ),
        ) {
            // Icon and label sit side by side, centred vertically with an 8dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The button's text already names the action, so this icon also has no
                // description.
                Icon(Icons.Default.ContactMail, contentDescription = null, modifier = Modifier.size(18.dp))
                Text("Import Contacts", fontWeight = FontWeight.Bold)
            }
        }
    }
}
