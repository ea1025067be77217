/*
 * Turns each regex MatchResult into its matched substring, unchanged.
 */
package vn.zendeto.vcompkeyboard

import kotlin.text.MatchResult

object VCompInputMethodServiceHandleActionWordsBeforeClosure : (MatchResult) -> String {
  override fun invoke(match: MatchResult): String {
    return match.value
  }
}
