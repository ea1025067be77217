/*
 * Breaks ties of the primary transit comparator by ascending rank, lower rank first.
 */
package vn.zendeto.vcompkeyboard

/**
 * Transit eval rank tie breaker.
 */
class VCompGestureAnalyzerResolveSwipeGestureTransitEvaluationsInlinedThenByClosure(
    private val primary: Comparator<SwipeTransitEval>
) : Comparator<SwipeTransitEval> {
    override fun compare(a: SwipeTransitEval, b: SwipeTransitEval): Int {
        val result = primary.compare(a, b)
        // Rank only matters when the primary comparator returns zero.
        return if (result != 0) result else a.rank.compareTo(b.rank)
    }
}
