/*
 * Orders corner candidates with the highest totalScore first; the swapped arguments make it
 * descending, and a NaN score sorts ahead of every number.
 */
package vn.zendeto.vcompkeyboard

/**
 * Corner candidate comparator - descending by totalScore.
 */
class VCompGestureAnalyzerResolveSwipeGestureCornerEvaluationsInlinedCompareByDescendingClosure : Comparator<SwipeCornerCandidate> {
    override fun compare(a: SwipeCornerCandidate, b: SwipeCornerCandidate): Int {
        return b.totalScore.compareTo(a.totalScore)
    }
}
