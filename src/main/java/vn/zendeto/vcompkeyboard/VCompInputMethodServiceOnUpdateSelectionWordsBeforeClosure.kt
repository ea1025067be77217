/*
 * Maps a regex match to its full matched text, nothing more.
 */
package vn.zendeto.vcompkeyboard

internal object VCompInputMethodServiceOnUpdateSelectionWordsBeforeClosure : (MatchResult) -> String {
    override fun invoke(matchResult: MatchResult): String = matchResult.value
}
