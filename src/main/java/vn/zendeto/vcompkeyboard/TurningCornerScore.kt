package vn.zendeto.vcompkeyboard

/**
 * Turning corner score.
 */
data class TurningCornerScore(
    val index: Int,
    val point: PointF,
    val angleDeg: Float,
    val distFromStart: Float
)
