/*
 * Breaks ties of the primary comparator by ascending rank.
 */
package vn.zendeto.vcompkeyboard

/**
 * Scored candidate rank tie breaker.
 */
class VCompGestureAnalyzerResolveSwipeGestureCandidateEvaluationsInlinedThenByClosure(
    private val primary: Comparator<SwipeScoredCandidate>
) : Comparator<SwipeScoredCandidate> {
    override fun compare(a: SwipeScoredCandidate, b: SwipeScoredCandidate): Int {
        val result = primary.compare(a, b)
        // Example: equal scores with ranks 2 and 5 put rank 2 first.
        return if (result != 0) result else a.rank.compareTo(b.rank)
    }
}
