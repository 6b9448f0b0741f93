package com.drarirel.app.viewmodels

import com.drarirel.app.models.Household
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Final tie-break by id, used only when the wrapped comparator returns 0.
 */
class IdComparator(
    private val comparator: Comparator<Household>,
) : Comparator<Household> {
    override fun compare(a: Household, b: Household): Int {
        val listComparison = comparator.compare(a, b)
        if (listComparison != 0) return listComparison
        return compareValues(a.id, b.id)
    }
}
