/*
 * Serializable bundle of optional campaign settings; every field defaults to null, so keys missing
 * from decoded input yield null rather than an error.
 */
package com.drarirel.app.models

import kotlinx.serialization.Serializable

@Serializable
data class AICampaignContext(
    val targetUniverse: TargetUniverseConfig? = null,
    val customSurveyQuestions: List<CustomSurveyQuestion>? = null,
    val turnoutSegmentation: TurnoutSegmentationConfig? = null,
    val canvassScript: CanvassScriptConfig? = null,
    val candidateInfo: CandidateInfoConfig? = null,
    val talkingPoints: List<String>? = null,
    val keyIssues: List<String>? = null,
)
