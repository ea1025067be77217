/*
 * Orders SwipeScoredCandidate values by totalScore, highest first, so a sort with it puts the
 * best-scored swipe candidate at index 0.
 */
package vn.zendeto.vcompkeyboard

/**
 * Scored candidate comparator - descending by totalScore.
 */
class VCompGestureAnalyzerResolveSwipeGestureStraightCandidatesInlinedCompareByDescendingClosure : Comparator<SwipeScoredCandidate> {
    override fun compare(a: SwipeScoredCandidate, b: SwipeScoredCandidate): Int {
        return b.totalScore.compareTo(a.totalScore)
    }
}
