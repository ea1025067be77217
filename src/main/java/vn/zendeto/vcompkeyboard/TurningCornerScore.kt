package vn.zendeto.vcompkeyboard

import android.graphics.PointF

/**
 * Turning corner score.
 */
data class TurningCornerScore(
    val index: Int,
    val point: PointF,
    val angleDeg: Float,
    val distFromStart: Float
)
