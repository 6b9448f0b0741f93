package com.drarirel.app.ui.canvass

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import com.drarirel.app.models.CanvassStatus
import com.drarirel.app.models.OtherSubStatus
import com.drarirel.app.models.SurveyQuestionConfig

/**
 * Grid item body for the "Refused" button; a click records status OTHER with sub-status REFUSED
 * and advances the flow.
 */
internal class StatusFlowButtonsRefused(
    private val chosenStatusDelegate: MutableState<CanvassStatus>,
    private val chosenSubStatusDelegate: MutableState<OtherSubStatus?>,
    private val responses: SnapshotStateMap<String, String>,
    private val actionHistory: MutableState<List<PersistedSnapshot>>,
    private val onAutosave: (CanvassStatus, OtherSubStatus?, String?, Map<String, String>) -> Unit,
    private val stepDelegate: MutableState<FlowStep>,
    private val surveyQuestions: List<SurveyQuestionConfig>,
    private val qIndexDelegate: MutableState<Int>,
) : Function3<LazyGridItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyGridItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C390@16636L274,386@16370L575:StatusFlowButtons.kt#mupwz8")
        // Skips the body only when no input changed and the composer allows skipping; otherwise
        // the button would keep a stale selected state.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -225044513,
                changed,
                -1,
                "com.drarirel.app.ui.canvass.StatusFlowButtons.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StatusFlowButtons.kt:386)",
            )
        }
        // The button shows as selected only when the chosen sub-status is exactly REFUSED; a null
        // sub-status leaves it unselected.
        val selected = chosenSubStatus(chosenSubStatusDelegate) == OtherSubStatus.REFUSED
        composer.startReplaceGroup(2073198355)
        sourceInformation(composer, "CC(remember):StatusFlowButtons.kt#9igjgp")
        // Uses the non-short-circuit "or" so every changed() call runs, keeping the composer's
        // slot reads in the same order on each pass.
        val invalid =
            composer.changed(chosenStatusDelegate) or composer.changed(chosenSubStatusDelegate) or
                composer.changed(responses) or composer.changed(actionHistory) or composer.changed(onAutosave) or
                // The question list is compared by instance, so a new list with equal contents
                // still rebuilds the handler.
                composer.changed(stepDelegate) or composer.changedInstance(surveyQuestions) or
                composer.changed(qIndexDelegate)
        val remembered = composer.rememberedValue()
        // Reuse the remembered click handler unless one of the captured values changed.
        @Suppress("UNCHECKED_CAST")
        val onClick =
            if (!invalid && remembered !== Composer.Empty) {
                // The cast holds because this group only ever stores the click lambda.
                remembered as () -> Unit
            } else {
                val value = {
                    advanceAfterStatus(
                        responses,
                        surveyQuestions,
                        chosenStatusDelegate,
                        chosenSubStatusDelegate,
                        actionHistory,
                        onAutosave,
                        stepDelegate,
                        qIndexDelegate,
                        CanvassStatus.OTHER,
                        OtherSubStatus.REFUSED,
                    )
                }
                // Stores the new handler so later passes with unchanged inputs reuse the same
                // lambda instance.
                composer.updateRememberedValue(value)
                value
            }
        // Must pair with startReplaceGroup above before any other composable call, or the slot
        // table goes out of step.
        composer.endReplaceGroup()
        StatusButtonLabel(
            "Refused",
            Color.Gray,
            onClick,
            null,
            selected,
            composer,
            54,
            8,
        )
        // Closes the trace section opened above; both checks read the same tracing flag.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
