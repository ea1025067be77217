package vn.zendeto.vcompkeyboard

/**
 * Sort giảm dần theo version.
 */
class GeminiClientDiscoverFlashModelsFromApiIfNeededInlinedCompareByDescendingClosure : Comparator<DiscoveredModel> {
    /**
     * The arguments are swapped to sort in descending order: version 2.0 sorts before 1.5.
     */
    override fun compare(a: DiscoveredModel, b: DiscoveredModel) =
        compareValues(b.version, a.version)
}
