/*
 * Strips every literal dot from a regex match, turning "1.000.000" into "1000000".
 */
package vn.zendeto.vcompkeyboard

import kotlin.text.MatchResult

internal object SmartCalculatorEvaluateExpressionClosure : ((MatchResult) -> CharSequence) {
    override fun invoke(m: MatchResult): CharSequence = m.value.replace(".", "")
}
