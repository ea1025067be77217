/*
 * Keeps the base comparator's order and breaks its ties by ascending DataDictionary rank. For
 * example, on a 0 result, rank 5 sorts before rank 12.
 */
package vn.zendeto.vcompkeyboard

class VCompInputMethodServiceUpdateSuggestionsInlinedThenByClosure(private val baseComparator: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult == 0) {
            // Hòa thì xếp theo rank tăng dần
            return DataDictionary.getWordRank(a).compareTo(DataDictionary.getWordRank(b))
        }
        return baseResult
    }
}
