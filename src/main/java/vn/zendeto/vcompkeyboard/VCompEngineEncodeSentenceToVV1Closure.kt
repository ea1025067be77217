package vn.zendeto.vcompkeyboard

import kotlin.text.MatchResult

/**
 * Encodes the matched Vietnamese word to its VV1 time-cypher code.
 * Non-letter matches (punctuation, numbers) are passed through unchanged.
 */
internal class VCompEngineEncodeSentenceToVV1Closure(private val bilingual: Boolean) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val t = match.value
        if (!t.first().isLetter()) return t
        
        // 1. Get the time-based cypher
        val enc = VCompEngine.encodeWord(t, bypassShortcut = true)
        
        // 2. Convert to base-60
        val code = VCompEngine.timeToBase60(enc)
        
        // Results that are empty, start with "[" or contain "?" are not usable codes, so the
        // original word is returned.
        if (code.isEmpty() || code.startsWith("[") || code.contains("?")) return t

        // The case of the first letter is copied onto the code, so "Anh" gives a capitalised code.
        var result = if (t.first().isUpperCase()) {
            code.replaceFirstChar { it.uppercase() }
        } else {
            code
        }

        if (bilingual) {
            // In bilingual mode the output looks like "word[code]".
            result = "$t[$result]"
        }

        return result
    }
}
