/*
 * Five sub-statuses, each pairing a snake_case value string with a display label.
 */
package com.drarirel.app.models

enum class OtherSubStatus(val value: String) {
    NOT_HOME("not_home"),
    REFUSED("refused"),
    INACCESSIBLE("inaccessible"),
    MOVED("moved"),
    DECEASED("deceased");

    /**
     * The when covers every constant, so adding a constant fails to compile until it gets a label.
     */
    val label: String
        get() = when (this) {
            NOT_HOME -> "Not Home"
            REFUSED -> "Refused"
            INACCESSIBLE -> "Inaccessible"
            MOVED -> "Moved"
            DECEASED -> "Deceased"
        }
}
