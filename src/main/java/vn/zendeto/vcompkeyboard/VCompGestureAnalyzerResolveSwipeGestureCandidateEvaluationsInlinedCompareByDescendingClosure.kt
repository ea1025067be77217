package vn.zendeto.vcompkeyboard

/**
 * Scored candidate comparator - descending by totalScore.
 */
class VCompGestureAnalyzerResolveSwipeGestureCandidateEvaluationsInlinedCompareByDescendingClosure : Comparator<SwipeScoredCandidate> {
    /**
     * Same order as the straight-candidates comparator: highest totalScore first, and NaN ahead
     * of every number.
     */
    override fun compare(a: SwipeScoredCandidate, b: SwipeScoredCandidate): Int {
        // Swapping a and b rather than negating the result gives the descending order without any
        // sign arithmetic.
        return b.totalScore.compareTo(a.totalScore)
    }
}
