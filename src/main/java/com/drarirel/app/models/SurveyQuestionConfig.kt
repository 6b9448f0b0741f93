/*
 * Holds one serializable survey question, whose options stay null unless supplied.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class SurveyQuestionConfig(
    val id: String,
    val label: String,
    val type: String,
    val options: List<String>? = null
) {
    /**
     * Getter-only with no backing field, so kotlinx.serialization skips it.
     */
    val question: String get() = label
}
