/*
 * Holds a symbol's id, default character, swipe flag and mutable petals map.
 */
package vn.zendeto.vcompkeyboard

data class SymbolBloomConfigItem(
    val id: String, val defaultChar: String,
    val allowSwipe: Boolean, val petals: MutableMap<String, SymbolPetal>
)
