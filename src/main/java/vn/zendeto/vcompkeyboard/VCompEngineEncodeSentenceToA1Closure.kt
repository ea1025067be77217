package vn.zendeto.vcompkeyboard

import kotlin.text.MatchResult

/**
 * Encodes the matched Vietnamese word to its A1 stroke code.
 * Non-letter matches (punctuation, numbers) and words without a code are passed through unchanged.
 *
 * @param bilingual when true  → "original[A1code]"
 *                  when false → "A1code" only
 */
internal class VCompEngineEncodeSentenceToA1Closure(private val bilingual: Boolean) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val t = match.value
        // Only matches that start with a letter are encoded, so numbers and punctuation keep their
        // text.
        if (!t.first().isLetter()) return t
        val a1 = VCompEngine.encodeA1(t)?.a1
        // A null result and an empty code both fall back to the original word.
        if (a1.isNullOrEmpty()) return t
        return if (bilingual) "$t[$a1]" else a1
    }
}
