package vn.zendeto.vcompkeyboard

/**
 * Teaching-mode key highlight payload derived from compact input/code.
 */
data class TeachingHighlight(
    val consonantKeyId: String? = null,
    val consonantClusterLabel: String? = null,
    val rhymeKeyId: String? = null,
    val rhymeLabel: String? = null,
    val toneKeyId: String? = null,
    val toneSymbol: String? = null,
    val a1Code: String? = null,
    val a1KeyIds: List<String> = emptyList(),
)
