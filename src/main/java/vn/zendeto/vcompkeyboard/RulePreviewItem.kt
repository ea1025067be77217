/*
 * Ties a key id and digit to a morphed word, with defaultable description and color.
 */
package vn.zendeto.vcompkeyboard

data class RulePreviewItem(
    val keyId: String,
    val digit: Char,
    val morphedWord: String,
    val ruleDesc: String = "",
    val colorHex: String = "#388BFD"
)
