/*
 * Turns the text around a keyboard cursor into calculation suggestions and also solves short
 * Vietnamese spoken price questions. analyzeBeforeCursor reads the current line on both sides of
 * the cursor. It either offers formatting chips for a bare number or joins the math fragments into
 * one expression for evaluateExpression, which normalises the symbols and hands the result to the
 * private MathParser. Results are shown through formatNumber, which uses dots for thousands and a
 * comma for decimals. trySolveSpokenVietnameseMath first tries a price-per-kilogram pattern and
 * otherwise rewrites the words into an arithmetic string for the same evaluator.
 */
package vn.zendeto.vcompkeyboard

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

object SmartCalculator {

    /**
     * US symbols are the base, with the separators swapped, so 6520000 prints as 6.520.000 and 2.5
     * prints as 2,5.
     */
    private val vnSymbols = DecimalFormatSymbols(Locale.US).apply {
        groupingSeparator = '.'
        decimalSeparator = ','
    }
    /**
     * The pattern keeps at most two fraction digits and drops trailing zeros, so 10/3 shows as
     * 3,33.
     */
    private val formatter = DecimalFormat("#,###.##", vnSymbols)

    /**
     * replaceLength counts the characters before the cursor that replacementText is meant to
     * replace, and replaceAfterLength counts those after it, as computed in analyzeBeforeCursor.
     */
    data class CalcSuggestion(
        val displayChip: String,
        val replacementText: String,
        val replaceLength: Int,
        val replaceAfterLength: Int = 0
    )

    /**
     * Returns chips in priority order, or an empty list when the current line holds no usable
     * number or expression.
     */
    fun analyzeBeforeCursor(
        textBeforeCursor: String, 
        textAfterCursor: String = ""
    ): List<CalcSuggestion> {
        if (textBeforeCursor.isBlank()) return emptyList()

        // Chỉ lấy đoạn văn bản của dòng hiện tại (đứng sau ký tự Enter gần nhất)
        val lastLine = textBeforeCursor.substringAfterLast('\n')
        if (lastLine.isBlank()) return emptyList()

        // Phần văn bản phía sau con trỏ trên cùng dòng
        val afterLine = textAfterCursor.substringBefore('\n')
        
        // DETECT NUMERIC TYPES CASE: User types e.g. "6520000" on a blank line
        if (afterLine.isBlank()) {
            // The lookbehind rejects digits that follow another digit, separator, operator or
            // bracket, so only a standalone integer without a leading zero at the line end
            // qualifies: "giá 6520000" matches but "5+6520000" does not.
            val pureNumMatch = Regex("""(?<![\d.,+\-*/×÷^%√π()])([1-9]\d*)$""").find(lastLine)
            if (pureNumMatch != null) {
                val rawDigits = pureNumMatch.groupValues[1]
                val numVal = rawDigits.toLongOrNull()
                // Values under 1000 gain nothing from grouping, and digit runs too long for a Long
                // give null and fall through to the expression path.
                if (numVal != null && numVal >= 1000) {
                    val formatted = formatNumber(numVal.toDouble())
                    val list = mutableListOf<CalcSuggestion>()

                    // Each chip replaces only the digit run; for 6520000 the chips are "→
                    // 6.520.000", "💰 6.520.000đ" and "≈ 6,52 triệu".
                    list.add(CalcSuggestion("→ " + formatted, formatted, pureNumMatch.value.length, 0))

                    list.add(CalcSuggestion("💰 " + formatted + "đ", formatted + "đ", pureNumMatch.value.length, 0))

                    val vnWords = formatVietnameseShortCurrency(numVal)
                    if (vnWords != null) {
                        list.add(CalcSuggestion("≈ " + vnWords, vnWords, pureNumMatch.value.length, 0))
                    }

                    return list
                }
            }
        }

        // The right side of the cursor is only considered when the line before ends in a digit or
        // math symbol, so a word touching the cursor never pulls in the text after it.
        val afterMathMatch = if (afterLine.isNotEmpty() && (lastLine.last().isDigit() || (lastLine.last() in charArrayOf('+', '-', '*', '/', '×', '÷', '^', '%', '√', 'π', '(', ')', '.', ',')))) {
            // Group 1 takes the math characters to the right of the cursor and group 2 takes an
            // optional "= result" already typed, so the after-text "4 = 999" gives "4 " and "=
            // 999".
            val afterPattern = Regex("""^([\d\s.,+\-*/×÷^%√π()]*)(=\s*-?[\d.,]*)?""")
            afterPattern.find(afterLine)
        } else null

        val rawAfterExpr = afterMathMatch?.groupValues?.get(1) ?: ""
        val afterEqPart = afterMathMatch?.groupValues?.get(2) ?: ""

        // Without an equals part, a right side made only of spaces or bare operators is dropped;
        // with one, the raw part stays untrimmed so its spaces count toward the replaced length.
        val afterExprPart = if (afterEqPart.isEmpty()) {
            val trimmedAfter = rawAfterExpr.trimEnd()
            if (trimmedAfter.any { it.isDigit() || it in charArrayOf('π', '√', '(', ')', '%') }) {
                trimmedAfter
            } else ""
        } else rawAfterExpr

        // Example: before "12+3" and after "4 = 999" give 2 + 5 = 7 characters to remove after the
        // cursor.
        val replaceAfterLen = afterExprPart.length + afterEqPart.length

        // find returns the leftmost start from which every remaining character is a math
        // character, so the match always runs to the line end; the lazy group leaves a trailing
        // "=" to group 2 and trailing spaces to the final \s*.
        val beforePattern = Regex("""([\d\s.,+\-*/×÷^%√π()]+?)(=?)\s*$""")
        val matchBefore = beforePattern.find(lastLine) ?: return emptyList()

        // Lấy biểu thức bên trái
        val fullMatchedBefore = matchBefore.value
        val rawExprBefore = matchBefore.groupValues[1]
        val hasEqualsBefore = matchBefore.groupValues[2] == "="
        
        // Cắt bỏ các ký tự rác phía trước (chữ cái, khoảng trắng tiếng Việt, dấu ^) để lấy mảnh toán học quanh con trỏ
        val cleanStartIdx = rawExprBefore.indexOfFirst { it.isDigit() || it == '(' || it == '√' || it == 'π' }
        // A fragment with no digit, bracket, root or π, such as "+ - ", yields nothing.
        if (cleanStartIdx < 0) return emptyList()
        
        // In "tổng 12 + 3 =" the match is " 12 + 3 =", the skipped prefix is the leading space,
        // and the expression starts at "12".
        val skippedPrefix = rawExprBefore.substring(0, cleanStartIdx)
        val cleanExprBefore = rawExprBefore.substring(cleanStartIdx)
        
        // The replaced span covers the expression plus any "=" and trailing spaces but not the
        // skipped prefix; for " 12 + 3 =" that is 9 - 1 = 8 characters.
        val actualReplaceBeforeLen = fullMatchedBefore.length - skippedPrefix.length

        // Nối chuỗi biểu thức thực tế
        val fullExpr = (cleanExprBefore + afterExprPart).trim()
        // Very short or operator-free text such as "12" or "3.5" is a plain number, not a
        // calculation, so no chip is offered.
        if (fullExpr.length < 3) return emptyList()
        if (!fullExpr.any { it in charArrayOf('+', '-', '*', '/', '×', '÷', '^', '%', '√') }) return emptyList()

        // Tính toán kết quả
        val result = evaluateExpression(fullExpr) ?: return emptyList()
        // Division by zero comes back from MathParser as NaN and is dropped here, as are infinite
        // results.
        if (result.isNaN() || result.isInfinite()) return emptyList()

        val formattedRes = formatNumber(result)
        // rawRes is the ungrouped form with a dot decimal. 1234*2 gives formatted "2.468" and raw
        // "2468", and 10/4 gives "2,5" and "2.5"; when both forms match, as for 46, the raw chip
        // is skipped.
        val rawRes = if (result == result.roundToLong().toDouble()) {
            result.roundToLong().toString()
        } else {
            result.toString()
        }

        val suggestions = mutableListOf<CalcSuggestion>()

        // When the expression spans the cursor, every chip removes both sides. The first chip
        // rewrites it as one equation, so "12+3|4 = 999" becomes "12+34 = 46" and the stale result
        // after "=" is dropped.
        if (replaceAfterLen > 0) {
            // TRƯỜNG HỢP CÓ BIỂU THỨC Ở BÊN PHẢI (Clean sibling formats)
            
            // Ưu tiên 1: Chèn dạng đầy đủ (Full Equation)
            suggestions.add(
                CalcSuggestion(
                    displayChip = "= " + formattedRes,
                    replacementText = "$fullExpr = $formattedRes",
                    replaceLength = actualReplaceBeforeLen,
                    replaceAfterLength = replaceAfterLen
                )
            )
            
            // Ưu tiên 2: Hiển thị dạng chấm chuẩn (Formatted)
            suggestions.add(
                CalcSuggestion(
                    displayChip = "→ " + formattedRes,
                    replacementText = formattedRes,
                    replaceLength = actualReplaceBeforeLen,
                    replaceAfterLength = replaceAfterLen
                )
            )
            
            // Ưu tiên 3: Nếu số lẻ hoặc dạng độ chia lớn, hiển thị dạng số gốc nguyên thủy (Raw)
            if (rawRes != formattedRes) {
                suggestions.add(
                    CalcSuggestion(
                        displayChip = "🔢 " + rawRes,
                        replacementText = rawRes,
                        replaceLength = actualReplaceBeforeLen,
                        replaceAfterLength = replaceAfterLen
                    )
                )
            }
        } else if (hasEqualsBefore) {
            // TRƯỜNG HỢP CHỈ CÓ DẤU "=" HOẶC ĐANG ĐỨNG Ở NGAY SAU DẤU "="
            val appendText = if (!fullMatchedBefore.endsWith(" ")) " $formattedRes" else formattedRes
            
            // Ưu tiên 1: Hiển thị kết quả tự nhiên để đĩnh kèm sau dấu "=" (Append)
            suggestions.add(
                CalcSuggestion(
                    displayChip = "= " + formattedRes,
                    replacementText = appendText,
                    replaceLength = 0,
                    replaceAfterLength = 0
                )
            )
            
            // Ưu tiên 2: Thay thế trực tiếp toàn bộ (Full Replace) theo mặc định người dùng
            suggestions.add(
                CalcSuggestion(
                    displayChip = "→ " + formattedRes,
                    replacementText = formattedRes,
                    replaceLength = actualReplaceBeforeLen,
                    replaceAfterLength = 0
                )
            )
            
            // Ưu tiên 3: Số gốc chưa rút gọn
            if (rawRes != formattedRes) {
                // In the "=" branch the first chip appends after the equals sign with nothing
                // replaced, adding a space only when the match does not already end in one, so
                // "12+3=" becomes "12+3= 15"; the other chips replace the expression together with
                // its "=".
                suggestions.add(
                    CalcSuggestion(
                        displayChip = "🔢 " + rawRes,
                        replacementText = rawRes,
                        replaceLength = actualReplaceBeforeLen,
                        replaceAfterLength = 0
                    )
                )
            }
        } else {
            // TRƯỜNG HỢP CHỈ CÓ BIỂU THỨC THUẦN (Chưa gõ dấu bằng)
            suggestions.add(
                CalcSuggestion(
                    displayChip = "= " + formattedRes,
                    replacementText = " = $formattedRes",
                    replaceLength = 0,
                    replaceAfterLength = 0
                )
            )
            // With no "=" typed, the first chip appends " = result" at the cursor, while this chip
            // swaps the whole expression for its value.
            suggestions.add(
                CalcSuggestion(
                    displayChip = "→ " + formattedRes,
                    replacementText = formattedRes,
                    replaceLength = actualReplaceBeforeLen,
                    replaceAfterLength = 0
                )
            )
            if (rawRes != formattedRes) {
                suggestions.add(
                    CalcSuggestion(
                        displayChip = "🔢 " + rawRes,
                        replacementText = rawRes,
                        replaceLength = actualReplaceBeforeLen,
                        replaceAfterLength = 0
                    )
                )
            }
        }

        return suggestions
    }

    /** Tính toán mã toán học các phép tính cộng, trừ, nhân, chia nồi + cắt rác ở cuối chuỗi */
    fun evaluateExpression(exprInput: String): Double? {
        // Any parse or number error, including leftover input rejected by MathParser, is caught
        // and turned into null.
        return try {
            var cleanStr = exprInput.trim()
            // Cắt bỏ các ký tự thừa ở cuối
            while (cleanStr.isNotEmpty() && cleanStr.last() in charArrayOf('+', '-', '*', '/', '×', '÷', '^', '√', '(', '=', '.', ',')) {
                // Trailing operators, open brackets, separators and "=" are stripped repeatedly,
                // so an unfinished "12+3*(" evaluates as "12+3"; "%" and ")" stay because they
                // complete a value.
                cleanStr = cleanStr.dropLast(1).trim()
            }
            if (cleanStr.isEmpty()) return null
            
            // Dot-grouped thousands such as 1.500.000 are matched here, and each match is handed
            // to SmartCalculatorEvaluateExpressionClosure. This step runs before commas become
            // dots, so a decimal like 1,500 is not taken for a thousands group.
            var expression = cleanStr.replace(Regex("""\b[1-9]\d{0,2}(\.\d{3})+\b"""), SmartCalculatorEvaluateExpressionClosure)
            // Thay thế dấu phẩy bằng dấu chấm để tính toán
            expression = expression.replace(',', '.')
            // "%" becomes a division by 100, so "200*10%" evaluates as 200*10/100 = 20 and "50%"
            // evaluates as 0,5.
            expression = expression.replace("×", "*").replace("÷", "/").replace("%", "/100")
            // π is inserted in parentheses so it stays a single factor next to an operator, as in
            // "π^2".
            expression = expression.replace(Regex("π"), "(3.141592653589793)")

            MathParser(expression).parse()
        } catch (e: Exception) {
            null
        }
    }

    fun formatNumber(value: Double): String {
        // A value within 1e-9 of a whole number prints as that integer, so 2.9999999999 prints "3"
        // rather than going through the fraction path.
        val rounded = value.roundToLong()
        return if (abs(value - rounded) < 1e-9) {
            formatter.format(rounded)
        } else {
            formatter.format(value)
        }
    }

    /**
     * Uses the same integer test as formatNumber but with no grouping and a dot decimal: 3.5 gives
     * "3.5" and 12000.0 gives "12000".
     */
    private fun formatCleanInternationalNumber(value: Double): String {
        val rounded = value.roundToLong()
        return if (abs(value - rounded) < 1e-9) {
            rounded.toString()
        } else {
            value.toString()
        }
    }

    private fun formatVietnameseShortCurrency(value: Long): String? {
        return when {
            // Produces short spoken-style amounts: 2500000000 gives "2,5 tỷ", 6520000 gives "6,52
            // triệu" and 25000 gives "25 nghìn". Values like 5000 or 12345 return null, so no chip
            // is added.
            value >= 1_000_000_000L -> formatNumber(value / 1_000_000_000.0) + " tỷ"
            value >= 1_000_000L -> "${formatNumber(value / 1_000_000.0)} triệu"
            value >= 10_000L && value % 1000L == 0L -> "${formatNumber(value / 1000.0)} nghìn"
            else -> null
        }
    }

    fun looksLikeSpokenMathQuestion(spoken: String): Boolean {
        // True only for text with a digit that ends in a question word (bằng, bao nhiêu or mấy,
        // optionally followed by tiền and "?") and also names a weight unit after a number or a
        // spoken operation between numbers, as in "5 cộng 3 bằng mấy".
        val s = spoken.lowercase().trim()
        if (!s.any { it.isDigit() }) return false
        val hasMathEnding = Regex("""(bằng|bao nhiêu|mấy)(\s+tiền)?\s*\??$""").containsMatchIn(s)
        val hasWeightUnit = Regex("""\d\s*(lạng|cân|kg)""").containsMatchIn(s)
        val hasSpokenArithmetic = Regex("""\d+\s*(nghìn|ngàn|triệu|trăm|k)?\s*(cộng|trừ|nhân|chia)\s*\d+""").containsMatchIn(s)
        return (hasMathEnding && (hasWeightUnit || hasSpokenArithmetic)) || (hasWeightUnit && hasMathEnding)
    }

    fun trySolveSpokenVietnameseMath(spoken: String): GeminiClient.MathAiResult? {
        // Returns the formatted answer, an expression ending in "=" and the unformatted result, or
        // null when neither path applies.
        val s = spoken.lowercase().trim()
        // Matches a price per kilogram (cân or kg, after "/", "1" or "một") followed later by a
        // count of lạng, optionally with "rưỡi" or one more digit for tenths.
        val weightPattern = Regex("""(\d+(?:[.,]\d+)?)\s*(triệu|k|ngàn|nghìn)?\s*(?:/|1|một)\s*(?:cân|kg)\D*?(\d+(?:[.,]\d+)?)\s*lạng(\s*rưỡi|\s+\d(?!\d))?""")
        val weightMatch = weightPattern.find(s)
        if (weightMatch != null) {
            val basePriceNum = weightMatch.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
            val basePriceUnit = weightMatch.groupValues[2]
            // Without a unit, a price under 1000 is read as thousands, so "80/kg" means 80000 per
            // kilogram.
            val multiplier = when (basePriceUnit) {
                "triệu" -> 1_000_000.0
                "k", "ngàn", "nghìn" -> 1_000.0
                else -> if (basePriceNum < 1000.0) 1_000.0 else 1.0
            }
            val pricePerKg = basePriceNum * multiplier
            val langBaseNum = weightMatch.groupValues[3].replace(',', '.').toDoubleOrNull() ?: return null
            val suffix = weightMatch.groupValues[4].trim()
            val totalLang = when {
                suffix == "rưỡi" -> langBaseNum + 0.5
                // "3 lạng 5" gives 3.5 lạng, and "3 lạng rưỡi" gives 3.5 as well.
                suffix.length == 1 && suffix[0].isDigit() -> langBaseNum + (suffix.toInt() / 10.0)
                else -> langBaseNum
            }
            // The price per lạng is a tenth of the price per kilogram.
            val pricePerLang = pricePerKg / 10.0
            // Example: "120k 1 cân 3 lạng rưỡi" gives 120000 per kg, 12000 per lạng, 3.5 lạng and
            // 42000, returned as "42.000đ", "3.5*12000=" and "42000".
            val totalMoney = totalLang * pricePerLang
            val formattedTotal = formatNumber(totalMoney) + "đ"
            val intlLang = formatCleanInternationalNumber(totalLang)
            val intlPrice = formatCleanInternationalNumber(pricePerLang)
            return GeminiClient.MathAiResult(
                formattedTotal,
                "$intlLang*$intlPrice=",
                totalMoney.roundToLong().toString()
            )
        }
        // Dots between digit groups are removed first, so "1.500" becomes "1500". The "rưỡi" rules
        // run before the plain unit rules, which would otherwise consume the number and unit
        // first, and they append digits, so "2 triệu rưỡi" becomes "2500000".
        val cleanExpr = s.replace(Regex("""(?<=\d)\.(?=\d{3}(?!\d))"""), "")
            .replace(Regex("""(\d+)\s*(triệu|củ)\s*rưỡi"""), "$1500000")
            .replace(Regex("""(\d+)\s*(nghìn|ngàn|k|cành)\s*rưỡi"""), "$1500")
            .replace(Regex("""(\d+(?:[.,]\d+)?)\s*(triệu|củ)"""), "($1*1000000)")
            .replace(Regex("""(\d+(?:[.,]\d+)?)\s*(nghìn|ngàn|k|cành)\b"""), "($1*1000)")
            .replace(Regex("""là|bằng|bao nhiêu|mấy|tiền|\?"""), "")
            .replace(Regex("""cộng(\s+với)?"""), "+")
            .replace(Regex("""trừ(\s+đi)?"""), "-")
            .replace(Regex("""nhân(\s+với)?"""), "*")
            .replace(Regex("""chia(\s+cho)?"""), "/")
            .replace(" ", "")
            .trim()
        // The expression is evaluated only if an operator remains and every character is a digit,
        // operator, bracket or separator, so leftover words give null. For example, "20k cộng 15
        // nghìn là bao nhiêu" becomes "(20*1000)+(15*1000)" and yields "35.000".
        if (cleanExpr.any { it in charArrayOf('+', '-', '*', '/') } && cleanExpr.all { it.isDigit() || it in charArrayOf('+', '-', '*', '/', '(', ')', '.', ',') }) {
            val res = evaluateExpression(cleanExpr)
            if (res != null && !res.isNaN() && !res.isInfinite()) {
                val formattedRes = formatNumber(res)
                val rawRes = formatCleanInternationalNumber(res)
                return GeminiClient.MathAiResult(
                    formattedRes,
                    "${cleanExpr.replace(',', '.')}=",
                    rawRes
                )
            }
        }
        return null
    }

    /** Parser toán học đệ quy (1 + 2 * (3 - 4) / 5) hỗ trợ ^ (hàm mũ) và √ */
    private class MathParser(private val str: String) {
        /**
         * Recursive descent over the normalised string: expressions are sums of terms, terms are
         * products of factors, and factors handle signs, brackets, √, numbers and "^".
         */
        private var pos = -1
        /**
         * ch holds the code of the character at pos, or -1 past the end; parse calls nextChar once
         * first so the first character is loaded.
         */
        private var ch = 0

        private fun nextChar() {
            ch = if (++pos < str.length) str[pos].code else -1
        }

        private fun eat(charToEat: Int): Boolean {
            // Spaces are skipped before each token test, so "12 + 3" parses the same as "12+3".
            while (ch == ' '.code) nextChar()
            if (ch == charToEat) {
                nextChar()
                return true
            }
            return false
        }

        fun parse(): Double {
            nextChar()
            val x = parseExpression()
            // Leftover characters after a complete expression throw, and evaluateExpression turns
            // the throw into null.
            if (pos < str.length) throw RuntimeException("Unexpected: " + ch.toChar())
            return x
        }

        private fun parseExpression(): Double {
            var x = parseTerm()
            while (true) {
                when {
                    eat('+'.code) -> x += parseTerm()
                    eat('-'.code) -> x -= parseTerm()
                    else -> return x
                }
            }
        }

        private fun parseTerm(): Double {
            var x = parseFactor()
            while (true) {
                when {
                    eat('*'.code) -> x *= parseFactor()
                    eat('/'.code) -> {
                        val div = parseFactor()
                        // A zero divisor ends the term with NaN, which both callers of
                        // evaluateExpression reject.
                        if (div == 0.0) return Double.NaN
                        x /= div
                    }
                    else -> return x
                }
            }
        }

        private fun parseFactor(): Double {
            // Unary signs recurse before "^" is read, so "-2^2" is -(2^2) = -4.
            if (eat('+'.code)) return parseFactor()
            if (eat('-'.code)) return -parseFactor()

            var x: Double
            val startPos = this.pos
            if (eat('('.code)) {
                x = parseExpression()
                eat(')'.code)
            } else if (eat('√'.code)) {
                // √ takes one factor, so "√9+1" is 4, while "√(9+1)" takes the root of the whole
                // bracket.
                x = sqrt(parseFactor())
            } else if (ch >= '0'.code && ch <= '9'.code || ch == '.'.code) {
                while (ch >= '0'.code && ch <= '9'.code || ch == '.'.code) nextChar()
                x = str.substring(startPos, this.pos).toDouble()
            } else {
                throw RuntimeException("Unexpected: " + ch.toChar())
            }

            // Xử lý hàm mũ (lũy thừa)
            if (eat('^'.code)) {
                // The exponent is parsed as another factor, so "^" groups to the right: 2^3^2 =
                // 2^9 = 512.
                x = x.pow(parseFactor())
            }
            return x
        }
    }
}
