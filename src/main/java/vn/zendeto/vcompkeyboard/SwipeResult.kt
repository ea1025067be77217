/*
 * Holds a swipe's keys and path points. The start row and column default to -1, and the start key
 * to empty.
 */
package vn.zendeto.vcompkeyboard

import android.graphics.PointF

data class SwipeResult(
    val keys: List<String>, val pathPoints: List<PointF>,
    val isComplete: Boolean = true, val startKey: String = "",
    val startRow: Int = -1, val startCol: Int = -1,
    val isShift: Boolean = false, val isCaps: Boolean = false
)
