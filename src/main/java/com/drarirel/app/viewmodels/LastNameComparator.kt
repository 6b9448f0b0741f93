package com.drarirel.app.viewmodels

import com.drarirel.app.models.Household
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Tie-breaks by last name, ignoring case via the root locale.
 */
class LastNameComparator(
    private val comparator: Comparator<Household>,
) : Comparator<Household> {
    override fun compare(a: Household, b: Household): Int {
        val listComparison = comparator.compare(a, b)
        if (listComparison != 0) return listComparison
        return compareValues(a.lastName.lowercase(Locale.ROOT), b.lastName.lowercase(Locale.ROOT))
    }
}
