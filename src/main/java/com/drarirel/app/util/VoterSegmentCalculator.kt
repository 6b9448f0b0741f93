/*
 * Sorts a voter into a turnout segment, a target-universe yes/no and a vote score, using six
 * vote-history fields: general and primary for 2024, 2022 and 2020. determineSegment counts the
 * voted codes for the configured election type and turns that count into a bucket key. It then
 * takes that bucket's value from the config, or from the defaults when missing, and converts the
 * string to a VoterSegment. A null config or any election type other than "primary" means general
 * elections and default buckets.
 */
package com.drarirel.app.util

import com.drarirel.app.models.SafeVoterRecord
import com.drarirel.app.models.TargetUniverseConfig
import com.drarirel.app.models.TurnoutSegmentationConfig
import com.drarirel.app.models.VoterSegment

/**
 * VoterSegmentCalculator (Android)
 *
 * Determines turnout segment from voting history, target universe membership,
 * and vote likelihood score (0.0–1.0).
 */
object VoterSegmentCalculator {

    // Vote-history codes that count as having voted.
    private val VOTED_CODES = setOf("Y", "A", "E", "V", "M")

    private val DEFAULT_GENERAL_BUCKETS = mapOf(
        "zero"  to "rarely-voter",
        "one"   to "sometimes-voter",
        "two"   to "sometimes-voter",
        "three" to "super-voter"
    )
    private val DEFAULT_PRIMARY_BUCKETS = mapOf(
        "zero"  to "rarely-voter",
        "one"   to "sometimes-voter",
        "two"   to "sometimes-voter",
        "three" to "super-voter"
    )

    private fun generalCount(voter: SafeVoterRecord): Int =
        listOf(voter.vh2024G, voter.vh2022G, voter.vh2020G).count { VOTED_CODES.contains(it) }

    private fun primaryCount(voter: SafeVoterRecord): Int =
        listOf(voter.vh2024P, voter.vh2022P, voter.vh2020P).count { VOTED_CODES.contains(it) }

    /**
     * Each count comes from a three-element list, so it is already 0 to 3; coerceIn keeps any
     * other value on the nearest end.
     */
    private fun bucketKey(count: Int): String = when (count.coerceIn(0, 3)) {
        0 -> "zero"
        1 -> "one"
        2 -> "two"
        else -> "three"
    }

    /**
     * Null or any unrecognised string becomes SUPER_VOTER, so a typo in config promotes voters
     * rather than failing.
     */
    private fun segment(rawValue: String?): VoterSegment = when (rawValue) {
        "rarely-voter"    -> VoterSegment.RARELY_VOTER
        "sometimes-voter" -> VoterSegment.SOMETIMES_VOTER
        else              -> VoterSegment.SUPER_VOTER
    }

    /**
     * Determine the turnout segment for a voter based on voting history.
     */
    fun determineSegment(voter: SafeVoterRecord, config: TurnoutSegmentationConfig?): VoterSegment {
        val electionType = if (config?.electionType == "primary") "primary" else "general"
        val generalVotes = generalCount(voter)
        val primaryVotes = primaryCount(voter)

        // A primary-mode voter with zero primaries but all three generals skips the bucket lookup
        // and uses primaryZeroGeneralRegular, defaulting to "sometimes-voter".
        if (electionType == "primary" && primaryVotes == 0 && generalVotes == 3) {
            return segment(config?.primaryZeroGeneralRegular ?: "sometimes-voter")
        }

        val count = if (electionType == "primary") primaryVotes else generalVotes
        val bucket = bucketKey(count)
        val buckets = if (electionType == "primary") config?.primary else config?.general

        // Example: general mode, voted 2024G and 2022G only, so the count is 2 and the key "two";
        // with no config value this gives "sometimes-voter".
        val value = when (bucket) {
            "zero"  -> buckets?.zero
            "one"   -> buckets?.one
            "two"   -> buckets?.two
            else    -> buckets?.three
        } ?: if (electionType == "primary") DEFAULT_PRIMARY_BUCKETS[bucket] else DEFAULT_GENERAL_BUCKETS[bucket]

        return segment(value)
    }

    /**
     * Check whether a voter belongs to the target universe defined by config.
     */
    fun isInTargetUniverse(voter: SafeVoterRecord, config: TargetUniverseConfig?): Boolean {
        // The record's own isTarget flag wins over any config criteria.
        if (voter.isTarget == true) return true
        if (config == null) return false

        data class ElectionCriterion(val voteValue: String, val criterion: String?)

        val elections = listOf(
            ElectionCriterion(voter.vh2024G, config.vh2024G),
            ElectionCriterion(voter.vh2022G, config.vh2022G),
            ElectionCriterion(voter.vh2020G, config.vh2020G),
            ElectionCriterion(voter.vh2024P, config.vh2024P),
            ElectionCriterion(voter.vh2022P, config.vh2022P),
            ElectionCriterion(voter.vh2020P, config.vh2020P),
        )

        var hasCriteria = false
        for (election in elections) {
            val criterion = election.criterion
            // Null or empty criteria are skipped, so only configured elections filter.
            if (criterion.isNullOrEmpty()) continue
            hasCriteria = true
            val voted = VOTED_CODES.contains(election.voteValue)
            // A criterion other than these two strings counts toward hasCriteria but never
            // excludes anyone.
            if (criterion == "voted" && !voted) return false
            if (criterion == "did-not-vote" && voted) return false
        }
        // With no criteria set at all, nobody outside isTarget qualifies.
        return hasCriteria
    }

    /**
     * Vote score (0.0–1.0): share of the last three elections of the
     * configured type in which the voter voted.
     */
    fun calculateVoteScore(voter: SafeVoterRecord, config: TurnoutSegmentationConfig?): Double {
        val electionType = if (config?.electionType == "primary") "primary" else "general"
        val count = if (electionType == "primary") primaryCount(voter) else generalCount(voter)
        // Example: voted in two of three primaries gives 2 / 3.0, about 0.667.
        return count / 3.0
    }
}
