/*
 * Breaks ties left by the primary corner comparator using ascending rank, so the lower rank comes
 * first.
 */
package vn.zendeto.vcompkeyboard

/**
 * Corner candidate rank tie breaker.
 */
class VCompGestureAnalyzerResolveSwipeGestureCornerEvaluationsInlinedThenByClosure(
    private val primary: Comparator<SwipeCornerCandidate>
) : Comparator<SwipeCornerCandidate> {
    override fun compare(a: SwipeCornerCandidate, b: SwipeCornerCandidate): Int {
        val result = primary.compare(a, b)
        // A nonzero primary result always wins.
        return if (result != 0) result else a.rank.compareTo(b.rank)
    }
}
