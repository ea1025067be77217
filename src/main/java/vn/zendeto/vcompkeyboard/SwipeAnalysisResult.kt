package vn.zendeto.vcompkeyboard

import android.graphics.PointF

/**
 * A null or empty field means that feature was not detected in the swipe.
 */
data class SwipeAnalysisResult(
    val keys: List<String>, val gestureType: GestureType = GestureType.TAP,
    val word: String? = null, val system: String? = null,
    val apexPoint: PointF? = null, val cornerAngle: Float = 0f, val matchedCode: String? = null,
    val alternates: List<String> = emptyList(),
    val isOverwriteSwipe: Boolean = false,
    // row0Modifier là một chuỗi đơn; row0Modifiers là SET chứa TỪNG sticky riêng (BỘ + SAI...).
    val row0Modifier: String? = null, val row0Modifiers: Set<String> = emptySet(), val hasLeftFlankLock: Boolean = false,
    val hasRightFlankVowelToggle: Boolean = false
)
