package vn.zendeto.vcompkeyboard

import android.graphics.PointF

/**
 * Corner candidate - full with apexPoint and cornerAngle.
 */
data class SwipeCornerCandidate(
    val word: String,
    val system: String,
    val midKey: String,
    val isExact: Boolean,
    val totalScore: Float,
    val rank: Int,
    val apexPoint: PointF,
    val cornerAngle: Float
)
