/*
 * Wraps an earlier comparator and breaks its ties by rank: buckets 0 and 0 compare as 0, so ranks
 * 3 and 5 decide, giving a negative result.
 */
package vn.zendeto.vcompkeyboard

import kotlin.comparisons.compareValues

class VCompInputMethodServiceBuildHighProbabilityLaunchpadWordsInlinedThenByClosure(private val previous: Comparator<LaunchpadCandidate>) : Comparator<LaunchpadCandidate> {
  override fun compare(a: LaunchpadCandidate, b: LaunchpadCandidate): Int {
    val previousCompare = previous.compare(a, b)
    return if (previousCompare != 0) previousCompare else compareValues(a.rank, b.rank)
  }
}
