/*
 * Holds consonant and rhyme strings plus an integer tone value.
 */
package vn.zendeto.vcompkeyboard

data class Phonetics(
    val consonant: String,
    val rhyme: String,
    val tone: Int
)
