/*
 * Groups match results into three voter-frequency buckets plus an unmatched bucket, and reports
 * counts over them. fromResults builds a fresh instance in one pass, appending each result to
 * exactly one list in input order. The two totals read the current list sizes, so they also
 * reflect any later edits to the mutable lists.
 */
package com.drarirel.app.models

data class SegmentedResults(
    var superVoters: MutableList<MatchResult> = mutableListOf(),
    var sometimesVoters: MutableList<MatchResult> = mutableListOf(),
    var rarelyVoters: MutableList<MatchResult> = mutableListOf(),
    var unmatched: MutableList<MatchResult> = mutableListOf()
) {
    /**
     * Counts every placed result, which equals the input size when the instance was built by
     * fromResults.
     */
    fun getTotalEntered(): Int =
        superVoters.size + sometimesVoters.size + rarelyVoters.size + unmatched.size

    /**
     * Excludes only the unmatched list, so AMBIGUOUS results that carry a segment count as
     * matched.
     */
    fun getTotalMatched(): Int =
        superVoters.size + sometimesVoters.size + rarelyVoters.size

    companion object {
        fun fromResults(results: List<MatchResult>): SegmentedResults {
            val segmented = SegmentedResults()

            for (result in results) {
                when (result.status) {
                    // Confirmed and ambiguous results are placed by segment, and one with no
                    // segment goes to unmatched.
                    MatchStatus.CONFIRMED, MatchStatus.AMBIGUOUS -> {
                        when (result.segment) {
                            VoterSegment.SUPER_VOTER -> segmented.superVoters.add(result)
                            VoterSegment.SOMETIMES_VOTER -> segmented.sometimesVoters.add(result)
                            VoterSegment.RARELY_VOTER -> segmented.rarelyVoters.add(result)
                            null -> segmented.unmatched.add(result)
                        }
                    }
                    // Unmatched and pending results go to unmatched even when a segment is set.
                    MatchStatus.UNMATCHED, MatchStatus.PENDING -> {
                        segmented.unmatched.add(result)
                    }
                }
            }

            return segmented
        }
    }
}
