/*
 * Orders transit evaluations with the highest score first; a NaN score sorts ahead of every
 * number.
 */
package vn.zendeto.vcompkeyboard

/**
 * Transit eval comparator - descending by score.
 */
class VCompGestureAnalyzerResolveSwipeGestureTransitEvaluationsInlinedCompareByDescendingClosure : Comparator<SwipeTransitEval> {
    override fun compare(a: SwipeTransitEval, b: SwipeTransitEval): Int {
        return b.score.compareTo(a.score)
    }
}
