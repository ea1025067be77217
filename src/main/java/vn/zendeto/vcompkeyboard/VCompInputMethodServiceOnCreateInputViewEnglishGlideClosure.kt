/*
 * Function object forwarding an optional length and crossed keys to exact English glide word
 * matching.
 */
package vn.zendeto.vcompkeyboard

internal object VCompInputMethodServiceOnCreateInputViewEnglishGlideClosure :
    (Int?, List<Char>) -> Pair<String, List<String>> {
    override fun invoke(len: Int?, keysCrossed: List<Char>): Pair<String, List<String>> =
        DataDictionary.matchExactGlideEnglishWord(len, keysCrossed)
}
