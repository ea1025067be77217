package vn.zendeto.vcompkeyboard

/**
 * Wrapper: dùng baseComparator trước, rồi ưu tiên full (non-lite) trước lite khi bằng nhau.
 */
class GeminiClientDiscoverFlashModelsFromApiIfNeededInlinedThenByClosure(private val baseComparator: Comparator<DiscoveredModel>) : Comparator<DiscoveredModel> {
    override fun compare(a: DiscoveredModel, b: DiscoveredModel): Int {
        // The lite check only runs when the base comparator reports a tie.
        val v = baseComparator.compare(a, b)
        // false sorts before true, so of two models with version 2.0, the full one comes before
        // the lite one.
        return if (v != 0) v else compareValues(a.isLite, b.isLite)  // full (isLite=false) lên trước
    }
}
