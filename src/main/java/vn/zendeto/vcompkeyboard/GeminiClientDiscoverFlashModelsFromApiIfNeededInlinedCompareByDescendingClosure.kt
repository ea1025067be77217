package vn.zendeto.vcompkeyboard

/**
 * Sort giảm dần theo version.
 */
class GeminiClientDiscoverFlashModelsFromApiIfNeededInlinedCompareByDescendingClosure<T> : Comparator<T> {
    /**
     * The arguments are swapped to sort in descending order: version 2.0 sorts before 1.5. Both
     * items must be DiscoveredModel, or the cast throws.
     */
    override fun compare(a: T, b: T) =
        compareValues((b as DiscoveredModel).version, (a as DiscoveredModel).version)
}
