/*
 * Sorts corner records with the largest angleDeg first.
 */
package vn.zendeto.vcompkeyboard

/**
 * Corner angle comparator - descending by angle.
 */
class VCompGestureAnalyzerFindTurningCornersInlinedSortedByDescendingClosure : Comparator<VCompGestureAnalyzer.CornerInfo> {
    override fun compare(a: VCompGestureAnalyzer.CornerInfo, b: VCompGestureAnalyzer.CornerInfo): Int {
        // The arguments are swapped, so comparing b to a gives the descending order.
        return b.angleDeg.compareTo(a.angleDeg)
    }
}
