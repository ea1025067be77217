/*
 * Compares only bucket values, so candidates in equal buckets compare as 0 and need a tie-breaker.
 */
package vn.zendeto.vcompkeyboard

import kotlin.comparisons.compareValues

/** Bucket ascending (0 trước 1...). */
class VCompInputMethodServiceBuildHighProbabilityLaunchpadWordsInlinedCompareByClosure : Comparator<LaunchpadCandidate> {
  override fun compare(a: LaunchpadCandidate, b: LaunchpadCandidate): Int {
    return compareValues(a.bucket, b.bucket)
  }
}
