/*
 * Sorts themes by time, largest first.
 */
package com.custom.theme

class ThemeTimeDescendingComparator : Comparator<Theme> {
    /**
     * Passing b before a reverses the natural order.
     */
    override fun compare(a: Theme, b: Theme) = compareValues(b.time, a.time)
}
