/*
 * Pairs a speaker with the text that speaker says.
 */
package com.drarirel.app.util

data class ScriptLine(
    val speaker: String,
    val text: String
)
