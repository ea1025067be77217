/*
 * Orders strings longest first; strings of equal length compare as equal, so a stable sort keeps
 * their input order.
 */
package vn.zendeto.vcompkeyboard

import kotlin.comparisons.compareValues

class VCompEngineExtractPhoneticsInlinedSortedByDescendingClosure : Comparator<String> {
    /**
     * The arguments are swapped, so "abc" against "ab" gives a negative result and sorts first.
     */
    override fun compare(a: String, b: String) = compareValues(b.length, a.length)
}
