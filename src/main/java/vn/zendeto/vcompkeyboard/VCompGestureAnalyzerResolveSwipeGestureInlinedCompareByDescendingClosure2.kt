package vn.zendeto.vcompkeyboard

/**
 * Scored candidate comparator - descending by totalScore.
 */
class VCompGestureAnalyzerResolveSwipeGestureInlinedCompareByDescendingClosure2<T> : Comparator<SwipeScoredCandidate> {
    /**
     * Same order as the first scored-candidate comparator: highest totalScore first, and NaN ahead
     * of every number.
     */
    override fun compare(a: SwipeScoredCandidate, b: SwipeScoredCandidate): Int {
        return b.totalScore.compareTo(a.totalScore)
    }
}
