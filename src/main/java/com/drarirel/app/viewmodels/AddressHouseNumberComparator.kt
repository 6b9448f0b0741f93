package com.drarirel.app.viewmodels

import com.drarirel.app.models.Household
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Tie-breaks the wrapped comparator by house number; the wrapped order always takes precedence.
 */
class AddressHouseNumberComparator(
    private val comparator: Comparator<Household>,
    private val viewModel: CanvassViewModel,
) : Comparator<Household> {
    override fun compare(a: Household, b: Household): Int {
        val listComparison = comparator.compare(a, b)
        if (listComparison != 0) return listComparison
        // compareValues sorts nulls first.
        return compareValues(viewModel.addressSortHouseNumber(a), viewModel.addressSortHouseNumber(b))
    }
}
