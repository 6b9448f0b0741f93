/*
 * Checks VoterSegmentCalculator: how general or primary vote-history marks map to a turnout
 * segment under the default or a configured bucket scheme, and when a voter is in the target
 * universe.
 */
package com.drarirel.app.util

import com.drarirel.app.models.SafeVoterRecord
import com.drarirel.app.models.TargetUniverseConfig
import com.drarirel.app.models.TurnoutBucketConfig
import com.drarirel.app.models.TurnoutSegmentationConfig
import com.drarirel.app.models.VoterSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The segments and target flags that matching and the People list show for each voter. */
class VoterSegmentCalculatorTest {
    /**
     * Only the six vote-history fields are set; an empty string means no mark for that election.
     */
    private fun voter(g24: String = "", g22: String = "", g20: String = "", p24: String = "", p22: String = "", p20: String = "") =
        SafeVoterRecord(vh2024G = g24, vh2022G = g22, vh2020G = g20, vh2024P = p24, vh2022P = p22, vh2020P = p20)

    @Test
    fun generalElectionsCountedIntoTheDefaultOrConfiguredBuckets() {
        assertEquals(VoterSegment.SUPER_VOTER, VoterSegmentCalculator.determineSegment(voter("Y", "A", "M"), null))
        assertEquals(VoterSegment.SOMETIMES_VOTER, VoterSegmentCalculator.determineSegment(voter("Y", "", "V"), null))
        assertEquals(VoterSegment.RARELY_VOTER, VoterSegmentCalculator.determineSegment(voter("N", "y", ""), null))
        val config = TurnoutSegmentationConfig(general = TurnoutBucketConfig(two = "super-voter"))
        // With a config, the `two` bucket decides where two general votes land, here super.
        assertEquals(VoterSegment.SUPER_VOTER, VoterSegmentCalculator.determineSegment(voter("Y", "Y"), config))
    }

    @Test
    fun primaryModeCountsPrimariesAndTreatsGeneralOnlyRegularsApart() {
        val primary = TurnoutSegmentationConfig(electionType = "primary")
        // In primary mode, three general votes with no primaries count as sometimes by default.
        assertEquals(VoterSegment.SOMETIMES_VOTER, VoterSegmentCalculator.determineSegment(voter("Y", "Y", "Y"), primary))
        assertEquals(VoterSegment.RARELY_VOTER,
            VoterSegmentCalculator.determineSegment(voter("Y", "Y", "Y"), primary.copy(primaryZeroGeneralRegular = "rarely-voter")))
        // Three primary marks give super in primary mode.
        assertEquals(VoterSegment.SUPER_VOTER, VoterSegmentCalculator.determineSegment(voter(p24 = "Y", p22 = "Y", p20 = "E"), primary))
    }

    @Test
    fun theTargetUniverseNeedsEveryCriterionOrTheVotersOwnFlag() {
        val universe = TargetUniverseConfig(vh2024G = "voted", vh2022G = "did-not-vote")
        // voted needs a mark and did-not-vote needs an empty field, and a voter must meet both
        // criteria.
        assertTrue(VoterSegmentCalculator.isInTargetUniverse(voter("Y", ""), universe))
        assertFalse(VoterSegmentCalculator.isInTargetUniverse(voter("Y", "Y"), universe))
        // An empty universe config puts no one in, even a voter who voted.
        assertFalse(VoterSegmentCalculator.isInTargetUniverse(voter("Y"), TargetUniverseConfig()))
        // With no config, the voter's own isTarget flag decides.
        assertTrue(VoterSegmentCalculator.isInTargetUniverse(voter().copy(isTarget = true), null))
    }
}
