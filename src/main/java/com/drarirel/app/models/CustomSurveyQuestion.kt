/*
 * Serializable survey question whose options list is null whenever the input omits it.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class CustomSurveyQuestion(
    val id: String,
    val question: String,
    val type: String,
    val options: List<String>? = null
)
