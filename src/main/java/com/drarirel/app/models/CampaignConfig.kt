/*
 * Holds a campaign's serializable settings, mostly optional with null defaults, and picks the
 * survey questions to use: non-empty custom questions from the AI context, converted to the common
 * question shape, replace the plain question list.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

/**
 * Campaign configuration
 */
@Serializable
data class CampaignConfig(
    val id: String,
    val name: String,
    val candidateName: String? = null,
    val state: String? = null,
    val electionDate: String? = null,
    val organizationName: String? = null,
    val privacyText: String? = null,
    val surveyQuestions: List<SurveyQuestionConfig>? = null,
    val aiContext: AICampaignContext? = null,
    val customSmsTemplate: String? = null,
) {
    /**
     * Custom questions from the AI context take precedence over [surveyQuestions] when present.
     */
    fun getResolvedSurveyQuestions(): List<SurveyQuestionConfig>? {
        val custom = aiContext?.customSurveyQuestions
        // An empty custom list counts as absent, so the plain list is used instead.
        if (!custom.isNullOrEmpty()) {
            // The question text becomes the label, while id, type and options carry over
            // unchanged.
            return custom.map { q ->
                SurveyQuestionConfig(
                    id = q.id,
                    label = q.question,
                    type = q.type,
                    options = q.options,
                )
            }
        }
        // Returns null when the AI context has no custom questions and no plain list is set.
        return surveyQuestions
    }
}
