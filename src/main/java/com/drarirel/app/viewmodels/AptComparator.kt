package com.drarirel.app.viewmodels

import com.drarirel.app.models.Household
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Tie-breaks by apartment, ignoring case; a missing apt sorts as an empty string, first.
 */
class AptComparator(
    private val comparator: Comparator<Household>,
) : Comparator<Household> {
    override fun compare(a: Household, b: Household): Int {
        val listComparison = comparator.compare(a, b)
        if (listComparison != 0) return listComparison
        return compareValues(a.apt?.lowercase(Locale.ROOT).orEmpty(), b.apt?.lowercase(Locale.ROOT).orEmpty())
    }
}
