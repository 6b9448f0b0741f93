/*
 * Display choices for nearby voters, map or list, with their labels.
 */
package com.drarirel.app.ui.nearby

internal enum class NearbyViewMode(val label: String) {
    MAP("Map"),
    LIST("List"),
}
