package com.drarirel.app.util

import com.drarirel.app.models.CampaignConfig
import com.drarirel.app.models.RelationshipCategory
import com.drarirel.app.models.VoterSegment

/** A conversation guide for one voter segment; "[Name]" in the templates stands for the person. */
data class ConversationScript(
    val title: String,
    val introduction: String,
    val keyPoints: List<String>,
    val closingAsk: String,
    val sampleConversation: List<ScriptLine>,
    val tips: List<String>,
    val textTemplate: String,
    val callOpener: String,
    val oneOnOneSetup: String,
)

/**
 * The guides per voter segment. The active campaign's config (set by the app when it loads) supplies
 * the candidate, election date and talking points; without one the texts stay generic.
 */
object ConversationScripts {
    /**
     * Read afresh on every access to [scripts], so a new config shows on the next lookup. Null
     * gives the generic wording.
     */
    var campaignConfig: CampaignConfig? = null

    /**
     * Built again on each read rather than cached, so it always reflects the current
     * [campaignConfig]. Each read builds all three guides.
     */
    val scripts: Map<VoterSegment, ConversationScript>
        get() = VoterSegment.entries.associateWith { script(it, campaignConfig) }

    private fun script(segment: VoterSegment, config: CampaignConfig?): ConversationScript {
        // The config's own candidate name wins, and the AI context's candidate info is the
        // fallback. When both are null, the asks name no one.
        val candidate = config?.candidateName ?: config?.aiContext?.candidateInfo?.name
        // The result is spliced mid-sentence, after words like "in", "about" and "skip", so it
        // must read as a noun phrase: "the election on <date>".
        val election = config?.electionDate?.let { "the election on $it" } ?: "the upcoming election"
        // This always ends in a question mark, so each closingAsk can append a second sentence
        // after it.
        val support = candidate?.let { "Can I count on you to vote for $it?" } ?: "Can I count on you to vote?"
        // Talking points come first. Key issues are used only when the talking points are empty or
        // absent. When both are empty, each segment uses its own two default points.
        val points = config?.aiContext?.talkingPoints.orEmpty().ifEmpty { config?.aiContext?.keyIssues.orEmpty() }
        // The when covers every VoterSegment, so adding a segment fails to compile until it has a
        // guide.
        return when (segment) {
            VoterSegment.SUPER_VOTER -> ConversationScript(
                title = "Regular voter: ask them to bring others",
                introduction = "[Name] votes in nearly every election. Thank them, then ask who they could bring along.",
                keyPoints = points.ifEmpty { listOf("Thank them for voting", "Ask who in their circle might skip $election") },
                closingAsk = "$support And could you remind two friends to vote too?",
                sampleConversation = listOf(
                    ScriptLine("you", "[Name], thanks for always showing up to vote!"),
                    ScriptLine("them", "Of course, I never miss one."),
                    ScriptLine("you", "Do you know anyone who might need a nudge this time?"),
                ),
                tips = listOf("Lead with thanks", "Ask for names, not just a promise"),
                textTemplate = "Hi [Name]! Thanks for being such a steady voter. Know anyone who could use a reminder about $election?",
                callOpener = "Hi [Name], I'm calling to say thanks for voting so often, and to ask a quick favor.",
                oneOnOneSetup = "Invite [Name] for coffee and ask them to help you reach a few neighbors.",
            )
            VoterSegment.SOMETIMES_VOTER -> ConversationScript(
                title = "Sometimes voter: make a plan",
                introduction = "[Name] votes in some elections. Help them plan how and when they'll vote.",
                keyPoints = points.ifEmpty { listOf("Ask what matters to them", "Make a concrete plan to vote") },
                closingAsk = "$support When and where will you vote?",
                sampleConversation = listOf(
                    ScriptLine("you", "Hi [Name], are you planning to vote in $election?"),
                    ScriptLine("them", "Probably, if I have time."),
                    ScriptLine("you", "Let's pick a time now so it's easy. Morning or after work?"),
                ),
                tips = listOf("Ask open questions", "Help them pick a time and place"),
                textTemplate = "Hi [Name]! $election is coming up. Want help making a plan to vote?",
                callOpener = "Hi [Name], I'm a neighbor checking in about $election.",
                oneOnOneSetup = "Meet [Name] somewhere easy and walk through their plan to vote together.",
            )
            VoterSegment.RARELY_VOTER -> ConversationScript(
                title = "Rarely voter: start with why it matters",
                introduction = "[Name] seldom votes. Listen first, then connect the election to what they care about.",
                keyPoints = points.ifEmpty { listOf("Listen before you pitch", "Make voting feel simple") },
                closingAsk = "$support I can help with anything you need to get there.",
                sampleConversation = listOf(
                    ScriptLine("you", "Hey [Name], what's something you'd change around here?"),
                    ScriptLine("them", "Honestly, I don't think voting changes much."),
                    ScriptLine("you", "I hear you. Local races decide things like that, and they're often close."),
                ),
                tips = listOf("Don't lecture", "Offer practical help: registration, rides, dates"),
                textTemplate = "Hey [Name], it's been a while! Are you registered for $election? Happy to help.",
                callOpener = "Hi [Name], do you have a minute to talk about what's going on in the neighborhood?",
                oneOnOneSetup = "Catch up with [Name] in person and ask what would make voting worth it to them.",
            )
        }
    }

    /** How best to reach someone from this part of the volunteer's life; null for list imports. */
    fun getRelationshipTip(category: RelationshipCategory): String? = when (category) {
        RelationshipCategory.HOUSEHOLD -> "Talk at home, when there's time to plan together."
        RelationshipCategory.CLOSE_FAMILY, RelationshipCategory.EXTENDED_FAMILY -> "Family listens to family: share why this matters to you."
        RelationshipCategory.BEST_FRIENDS, RelationshipCategory.CLOSE_FRIENDS -> "Be direct; a personal ask from you counts most."
        RelationshipCategory.FRIENDS -> "A quick text works; follow up if they don't reply."
        RelationshipCategory.NEIGHBORS -> "Mention local issues you both see every day."
        RelationshipCategory.COWORKERS -> "Keep it light and off the clock."
        RelationshipCategory.FAITH_COMMUNITY -> "Connect voting to the values you share."
        RelationshipCategory.SCHOOL_PTA -> "Schools are on the ballot too; start there."
        // Groups seen in passing share one tip.
        RelationshipCategory.SPORTS_RECREATION, RelationshipCategory.HOBBY_GROUPS,
        RelationshipCategory.COMMUNITY_REGULARS, RelationshipCategory.RECENT_MEALS -> "Bring it up naturally next time you see them."
        RelationshipCategory.FIELD_CANVASS -> "Remind them of the conversation at their door."
        // These are the list-import categories. There is no personal tie to draw on, so callers
        // must handle null.
        RelationshipCategory.WHO_DID_WE_MISS, RelationshipCategory.ORGANIZING_SPREADSHEET -> null
    }
}
