/*
 * Holds one suggestion entry: key id, key character, rhyme, word and its rank.
 */
package vn.zendeto.vcompkeyboard

data class Candidate(
    val keyId: String,
    val keyChar: String,
    val rhyme: String,
    val word: String,
    val rank: Int
)
