/*
 * Holds one petal: its symbol text and a short description label.
 */
package vn.zendeto.vcompkeyboard

data class SymbolPetal(
    val text: String,
    val desc: String
)
