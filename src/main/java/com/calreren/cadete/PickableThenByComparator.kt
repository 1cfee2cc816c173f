package com.calreren.cadete

import kotlin.comparisons.compareValues

/** Ordena por [comparator] y, en empate, por fecha de creación. */
class PickableThenByComparator(private val comparator: Comparator<OrderDto>) : Comparator<OrderDto> {
    override fun compare(a: OrderDto, b: OrderDto): Int {
        val byComparator = comparator.compare(a, b)
        // The createdAt tie-break orders oldest first, with null dates first.
        return if (byComparator != 0) byComparator else compareValues(a.createdAt, b.createdAt)
    }
}
