package vn.zendeto.vcompkeyboard

import java.util.concurrent.atomic.AtomicReference
import kotlin.text.MatchResult

/**
 * Replaces shorthand/code tokens with decoded Vietnamese words.
 * Tokens that already contain non-ASCII characters, and non-code tokens, are passed through unchanged.
 * [decodedCount] is incremented in-place for each successful substitution.
 */
internal class VCompEngineDecodeSentenceFromShorthandOutClosure(
    private val decodedCount: AtomicReference<Int?>
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val t = match.value
        // A match whose first character is punctuation or a symbol is returned unchanged.
        if (!t.first().isLetterOrDigit()) return t

        // A token that already contains Vietnamese (non-ASCII) characters is
        // not a shorthand code and is kept as typed.
        fun hasVietDiacritic(s: String) = s.any { it.code > 127 }
        if (hasVietDiacritic(t)) return t

        // Null means the token stays as typed and is not counted.
        val decoded = when {
            // 2- or 3-character codes: higher risk of false positives.
            // Prefer results that are known Vietnamese words.
            t.length in 2..3 -> {
                // The preference order is A1 as a dictionary word, then VV1 as a dictionary word,
                // then A1 or VV1 that only passes the word-shape check.
                val candA1 = VCompEngine.decodeA1(t)
                    ?.takeIf { VCompEngine.isValidVietnameseWord(it) && DataDictionary.isRealWord(it) }
                candA1
                    ?: VCompEngine.decodeVV1(t)
                        ?.takeIf { VCompEngine.isValidVietnameseWord(it) && DataDictionary.isRealWord(it) }
                    ?: VCompEngine.decodeA1(t)?.takeIf { VCompEngine.isValidVietnameseWord(it) }
                    ?: VCompEngine.decodeVV1(t)?.takeIf { VCompEngine.isValidVietnameseWord(it) }
            }
            // 4-digit VV1 (time): use strict decoder
            t.length == 4 && t.all { it.isDigit() } -> {
                VCompEngine.decodeWord(t).takeIf { VCompEngine.isValidVietnameseWord(it) }
            }
            // 6-digit full VV1: use strict decoder
            t.length == 6 && t.all { it.isDigit() } -> {
                VCompEngine.decodeWord(t).takeIf { VCompEngine.isValidVietnameseWord(it) }
            }
            else -> null
        }

        return if (decoded != null) {
            // The count is a read followed by a separate set, not one atomic step, and a null
            // count is treated as zero.
            decodedCount.set((decodedCount.get() ?: 0) + 1)
            decoded
        } else t
    }
}
