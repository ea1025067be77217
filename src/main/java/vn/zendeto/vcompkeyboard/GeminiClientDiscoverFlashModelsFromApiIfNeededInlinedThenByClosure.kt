package vn.zendeto.vcompkeyboard

/**
 * Wrapper: dùng baseComparator trước, rồi ưu tiên full (non-lite) trước lite khi bằng nhau.
 */
class GeminiClientDiscoverFlashModelsFromApiIfNeededInlinedThenByClosure<T>(private val baseComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The lite check only runs when the base comparator reports a tie.
        val v = baseComparator.compare(a, b)
        // false sorts before true, so of two models with version 2.0, the full one comes before
        // the lite one.
        return if (v != 0) v else compareValues((a as DiscoveredModel).isLite, (b as DiscoveredModel).isLite)  // full (isLite=false) lên trước
    }
}
