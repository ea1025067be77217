package vn.zendeto.vcompkeyboard

/**
 * Scored candidate.
 */
data class SwipeScoredCandidate(
    val word: String,
    val unaccCode: String,
    val totalScore: Float,
    val rank: Int
)
