/*
 * Filter choices for the nearby list, each with its display label.
 */
package com.drarirel.app.ui.nearby

internal enum class NearbyFilterMode(val label: String) {
    /**
     * STARRED is shown to users as "Target".
     */
    STARRED("Target"),
    DEMOCRATS("Democrats"),
    EVERYONE("Everyone"),
}
