/*
 * Orders Candidate values by rank alone, so rank 2 comes before 7 and equal ranks compare as 0.
 */
package vn.zendeto.vcompkeyboard

import kotlin.comparisons.compareValues

/** Rank ascending. */
class VCompInputMethodServiceHandleLearnA1RhymesInlinedSortByClosure : Comparator<Candidate> {
  override fun compare(a: Candidate, b: Candidate): Int {
    return compareValues(a.rank, b.rank)
  }
}
