/*
 * Defines a closed set of three outcome values for a canvass.
 */
package com.drarirel.app.models

enum class CanvassOutcome {
    TALKED,
    NOT_HOME,
    OTHER
}
