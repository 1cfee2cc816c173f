package com.calreren.cadete

import kotlin.comparisons.compareValues

/** "En camino": por fecha de creación, más antiguos primero. */
class EnCaminoComparator : Comparator<OrderDto> {
    /**
     * compareValues puts a null createdAt before any non-null date.
     */
    override fun compare(a: OrderDto, b: OrderDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
