package vn.zendeto.vcompkeyboard

internal object VCompInputMethodServiceOnCreateInputViewClosure30 :
    (Int?, List<Char>) -> Pair<String, List<String>> {
    override fun invoke(len: Int?, keysCrossed: List<Char>): Pair<String, List<String>> =
        DataDictionary.matchExactGlideEnglishWord(len, keysCrossed)
}
