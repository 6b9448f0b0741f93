/*
 * Whether a nearby row is still preparing or ready to show.
 */
package com.drarirel.app.ui.nearby

internal enum class NearbyRowState {
    PREPARING,
    READY,
}
