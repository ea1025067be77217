package vn.zendeto.vcompkeyboard

/**
 * Transit eval - includes midCand.
 */
data class SwipeTransitEval(
    val word: String,
    val system: String,
    val midCand: String,
    val score: Float,
    val rank: Int
)
