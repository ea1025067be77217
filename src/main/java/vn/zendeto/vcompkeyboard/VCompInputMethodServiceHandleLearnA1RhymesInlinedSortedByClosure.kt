/*
 * Compares candidates only by rank, so rank 1 precedes rank 4 and ties return zero.
 */
package vn.zendeto.vcompkeyboard

import kotlin.comparisons.compareValues

/** Rank ascending. */
class VCompInputMethodServiceHandleLearnA1RhymesInlinedSortedByClosure : Comparator<Candidate> {
  override fun compare(a: Candidate, b: Candidate): Int {
    return compareValues(a.rank, b.rank)
  }
}
