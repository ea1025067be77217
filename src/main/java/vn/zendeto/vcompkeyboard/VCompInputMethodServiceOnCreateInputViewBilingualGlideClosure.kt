/*
 * Adapts bilingual swipe lookup to a four-argument function, forwarding length, first and last key
 * and crossed keys, always passing true last.
 */
package vn.zendeto.vcompkeyboard

internal object VCompInputMethodServiceOnCreateInputViewBilingualGlideClosure :
    (Int?, Char, Char, List<Char>) -> Pair<String, List<String>> {
    override fun invoke(
        len: Int?,
        first: Char,
        last: Char,
        keys: List<Char>
    ): Pair<String, List<String>> = DataDictionary.getBilingualSwipeCandidates(len, first, last, keys, true)
}
