package vn.zendeto.vcompkeyboard

import kotlin.text.MatchResult

/**
 * Encodes the matched Vietnamese word to its time-cypher code.
 * Non-letter matches (punctuation, numbers) are passed through unchanged.
 */
internal object VCompEngineEncodeSentenceToTimeCypherClosure : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val t = match.value
        if (!t.first().isLetter()) return t
        val enc = VCompEngine.encodeWord(t, false)
        // An empty result or one starting with "[" is not a usable code, so the word is kept.
        return if (enc.isEmpty() || enc.startsWith("[")) t else enc
    }
}
