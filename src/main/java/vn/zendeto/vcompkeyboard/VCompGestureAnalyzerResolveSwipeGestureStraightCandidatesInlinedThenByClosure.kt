/*
 * Breaks ties left by the primary comparator of straight candidates with ascending rank.
 */
package vn.zendeto.vcompkeyboard

/**
 * Scored candidate rank tie breaker.
 */
class VCompGestureAnalyzerResolveSwipeGestureStraightCandidatesInlinedThenByClosure(
    private val primary: Comparator<SwipeScoredCandidate>
) : Comparator<SwipeScoredCandidate> {
    override fun compare(a: SwipeScoredCandidate, b: SwipeScoredCandidate): Int {
        val result = primary.compare(a, b)
        // Equal scores with ranks 1 and 3 put rank 1 first.
        return if (result != 0) result else a.rank.compareTo(b.rank)
    }
}
