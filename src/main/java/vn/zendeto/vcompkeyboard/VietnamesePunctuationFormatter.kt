/*
 * Converts spoken Vietnamese dictation into punctuated text through one fixed sequence of steps.
 * Decimals are protected first. Spoken commands then become marks padded with spaces, spacing is
 * tidied, and a weaker mark before a stronger one is dropped. Spaces are then added after marks,
 * quotes are paired and sentence starts are capitalised. The regexes are compiled once on the
 * object and shared by format, fixCommonSttErrors and the private helpers tidy and pairQuotes; for
 * example "xin chào dấu phẩy bạn khỏe không dấu chấm hỏi" ends as "Xin chào, bạn khỏe không?".
 */
package vn.zendeto.vcompkeyboard

import java.text.Normalizer

/**
 * Turns raw Vietnamese dictation into written text: spoken punctuation commands (the same list
 * GeminiClient.buildPrompt gives the AI) become marks, spacing is tidied and sentences get capitals.
 */
object VietnamesePunctuationFormatter {

    private val SPOKEN_MARKS = mapOf(
        "dấu chấm phẩy" to ";", "chấm phẩy" to ";",
        "dấu ba chấm" to "…", "ba chấm" to "…",
        "dấu hai chấm" to ":", "hai chấm" to ":",
        "dấu chấm hỏi" to "?", "dấu hỏi" to "?", "chấm hỏi" to "?", "hỏi chấm" to "?",
        "dấu chấm than" to "!", "dấu than" to "!", "chấm than" to "!", "dấu cảm" to "!",
        "dấu chấm" to ".", "chấm hết" to ".", "chấm" to ".",
        "dấu phẩy" to ",", "phẩy" to ",",
        "xuống dòng" to "\n", "xuống hàng" to "\n", "dòng mới" to "\n",
        "mở ngoặc" to "(", "đóng ngoặc" to ")",
        "mở nháy" to "\"", "đóng nháy" to "\"", "ngoặc kép" to "\""
    )

    /**
     * Longest keys come first so "dấu chấm phẩy" is matched whole rather than as "dấu chấm" plus
     * "phẩy". A space inside a key matches any run of whitespace, and the letter lookarounds keep
     * a key from matching inside a longer word.
     */
    private val COMMAND_REGEX = Regex(
        "(?<![\\p{L}\\p{M}])(?:" +
            SPOKEN_MARKS.keys.sortedByDescending { it.length }.joinToString("|") { it.replace(" ", "\\s+") } +
            ")(?![\\p{L}\\p{M}])",
        RegexOption.IGNORE_CASE
    )
    /**
     * This runs before COMMAND_REGEX, since otherwise "8 chấm 5" would become "8 . 5" and read as
     * a sentence end; "phẩy" gives a comma, so "8 phẩy 5" becomes "8,5".
     */
    private val DECIMAL_REGEX = Regex("(\\d)\\s+(?:dấu\\s+)?(chấm|phẩy)\\s+(\\d)", RegexOption.IGNORE_CASE)
    private val SPACE_BEFORE_MARK = Regex("[ \\t]+([,.;:!?…)])")
    private val DOUBLED_MARK = Regex("([,.;:!?])(?:\\s*\\1)+")
    private val SPACE_AFTER_MARK = Regex("([,.;:!?…)])(?=[\\p{L}\\d(])")
    private val SENTENCE_START = Regex("(^|[.!?…]\\s+|\\n)([\\s\"(]*)(\\p{Ll})")

    fun format(text: String): String {
        var s = Normalizer.normalize(text, Normalizer.Form.NFC).trim()
        if (s.isEmpty()) return s
        // "8 chấm 5" is a number, not the end of a sentence
        s = DECIMAL_REGEX.replace(s) { m ->
            m.groupValues[1] + (if (m.groupValues[2].lowercase() == "chấm") "." else ",") + m.groupValues[3]
        }
        s = COMMAND_REGEX.replace(s) { m ->
            " " + SPOKEN_MARKS[m.value.lowercase().replace(Regex("\\s+"), " ")] + " "
        }
        s = tidy(s).replace(Regex("\\(\\s+"), "(")
        // A comma, semicolon or colon directly before a terminal mark is dropped, so "a , ." ends
        // as "a.".
        s = Regex("[,;:]\\s*([.!?…])").replace(s, "$1")
        s = SPACE_AFTER_MARK.replace(s) { m ->
            val i = m.range.first
            // a mark between two digits is a decimal point or separator
            if (m.value in ".," && i > 0 && s[i - 1].isDigit() && s[i + 1].isDigit()) m.value else m.value + " "
        }
        s = pairQuotes(s)
        // Strips marks left by a command spoken first, so ", xin chào" becomes "xin chào"; quotes,
        // brackets, "!" and "?" are kept.
        s = s.trimStart(' ', ',', ';', ':', '.')
        return SENTENCE_START.replace(s) { m -> m.groupValues[1] + m.groupValues[2] + m.groupValues[3].uppercase() }
    }

    /**
     * Only tidies spacing and marks and capitalises the first letter; spoken commands stay as
     * words.
     */
    fun fixCommonSttErrors(text: String): String {
        val s = tidy(text)
        return Regex("^([\\s\"(]*)(\\p{Ll})").replace(s) { m -> m.groupValues[1] + m.groupValues[2].uppercase() }
    }

    // doubled spaces and marks, space before a mark, blanks around line breaks
    private fun tidy(text: String): String {
        var s = text.replace(Regex("[ \\t]*\\n[ \\t]*"), "\n").replace(Regex("[ \\t]{2,}"), " ")
        // Three or more dots become a single ellipsis character.
        s = SPACE_BEFORE_MARK.replace(s, "$1").replace(Regex("\\.{3,}"), "…")
        // Collapses one mark repeated with optional spaces between, so "! !" becomes "!";
        // different marks side by side are kept.
        s = DOUBLED_MARK.replace(s, "$1")
        return s.trim()
    }

    // Spoken quotes open and close in turn: no space inside, one space outside.
    private fun pairQuotes(s: String): String {
        val parts = s.split('"')
        if (parts.size < 2) return s
        // Parts with odd index lie inside quotes, so 'nói "  xin chào  " nhé' becomes 'nói "xin
        // chào" nhé'.
        val sb = StringBuilder(parts[0].trimEnd())
        for (i in 1 until parts.size) {
            val p = parts[i]
            if (i % 2 == 1) {
                if (sb.isNotEmpty() && sb.last() != '(' && sb.last() != '\n') sb.append(' ')
                // When the count is odd, the last part is an unclosed quote, so only its start is
                // trimmed.
                sb.append('"').append(if (i < parts.size - 1) p.trim() else p.trimStart())
            } else {
                val t = p.trimStart()
                sb.append('"')
                if (t.isNotEmpty() && t[0] !in ",.;:!?…)\n") sb.append(' ')
                sb.append(t)
            }
        }
        return sb.toString()
    }
}
