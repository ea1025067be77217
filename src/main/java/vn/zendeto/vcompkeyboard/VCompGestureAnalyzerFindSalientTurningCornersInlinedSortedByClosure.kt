/*
 * Sorts corners nearest the gesture start first.
 */
package vn.zendeto.vcompkeyboard

/**
 * Corner distance comparator - ascending by distance.
 */
class VCompGestureAnalyzerFindSalientTurningCornersInlinedSortedByClosure : Comparator<VCompGestureAnalyzer.CornerInfo> {
    override fun compare(a: VCompGestureAnalyzer.CornerInfo, b: VCompGestureAnalyzer.CornerInfo): Int {
        // Negative when a lies closer to the start than b.
        return a.distFromStart.compareTo(b.distFromStart)
    }
}
