/*
 * Pairs one symbol string with its vi, viNoTone and en label strings.
 */
package vn.zendeto.vcompkeyboard

data class UnicodeSymbolItem(val char: String, val vi: String, val viNoTone: String, val en: String)
