/*
 * Maps each regex match to the text it matched, so matches can become plain strings.
 */
package vn.zendeto.vcompkeyboard

import kotlin.text.MatchResult

object VCompInputMethodServiceBuildHighProbabilityLaunchpadWordsPrevWordsBeforeClosure : (MatchResult) -> String {
  override fun invoke(match: MatchResult): String {
    return match.value
  }
}
