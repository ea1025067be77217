/*
 * Sorts words by descending bigram score after lastWord. Comparing b's score to a's puts higher
 * scores first.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceUpdateSuggestionsInlinedCompareByDescendingClosure(private val lastWord: String) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return NextWordPredictor.getBigramScore(lastWord, b)
            .compareTo(NextWordPredictor.getBigramScore(lastWord, a))
    }
}
