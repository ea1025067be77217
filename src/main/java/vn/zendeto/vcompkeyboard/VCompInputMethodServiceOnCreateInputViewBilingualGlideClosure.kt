package vn.zendeto.vcompkeyboard

internal object VCompInputMethodServiceOnCreateInputViewBilingualGlideClosure :
    (Int?, Char, Char, List<Char>) -> Pair<String, List<String>> {
    override fun invoke(
        len: Int?,
        f: Char,
        l: Char,
        keys: List<Char>
    ): Pair<String, List<String>> = DataDictionary.getBilingualSwipeCandidates(len, f, l, keys, true)
}
