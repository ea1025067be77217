/*
 * Tests SmartCalculator as plain JUnit, with no Android runner. It covers the chips offered for
 * the text before and after the cursor, expression evaluation with Vietnamese number formats, and
 * spoken sums and price-per-weight questions. A CalcSuggestion holds the chip label, the
 * replacement text and the count of characters before the cursor it replaces. Where text after the
 * cursor is replaced too, it holds that count as well, as in 4 and 6 for "12+3" and "0 = 42".
 */
package vn.zendeto.vcompkeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.zendeto.vcompkeyboard.SmartCalculator.CalcSuggestion

class SmartCalculatorTest {
    /**
     * after defaults to empty, for a cursor at the end of the line.
     */
    private fun chips(before: String, after: String = "") = SmartCalculator.analyzeBeforeCursor(before, after)

    @Test
    fun expressionChipsAppendOrReplaceAroundTheCursor() {
        // 12+30*2 is 72 by precedence. The chip "= 72" appends " = 72" and replaces nothing, while
        // "→ 72" replaces the 7 characters "12+30*2" and leaves "Tính ".
        assertEquals(
            listOf(CalcSuggestion("= 72", " = 72", 0), CalcSuggestion("→ 72", "72", 7)),
            chips("Tính 12+30*2")
        )
        // Cursor inside "12+3|0 = 42": the whole line part, old result included, is rewritten.
        assertEquals(CalcSuggestion("= 42", "12+30 = 42", 4, 6), chips("12+3", "0 = 42 xyz")[0])
        // A trailing = asks for the result, grouped with a dot: 1024 becomes 1.024.
        assertEquals(" 1.024", chips("2^10 =")[0].replacementText)
        // The fractional result 2.5 also gets chips in both decimal forms, comma first.
        assertEquals(listOf("2,5", "2.5"), chips("10/4").drop(1).map { it.replacementText })
        // A line that already shows its result gets no chips, and neither does plain text.
        assertTrue(chips("12+30 = 72").isEmpty())
        assertTrue(chips("Ghi chú").isEmpty())
    }

    @Test
    fun plainNumberGetsGroupedMoneyAndWordChips() {
        assertEquals(
            listOf("6.520.000", "6.520.000đ", "6,52 triệu"),
            chips("Giá 6520000").map { it.replacementText }
        )
        // The grouped chip replaces all 7 digits.
        assertEquals(7, chips("6520000")[0].replaceLength)
        assertEquals("12 tỷ", chips("12000000000")[2].replacementText)
        // This digit string starting with 0 is expected to get no chips, unlike the plain numbers
        // above.
        assertTrue(chips("0912345678").isEmpty())
    }

    @Test
    fun evaluateFollowsPrecedenceAndVietnameseNumbers() {
        // "1.500" reads as 1500, a dot grouping three digits, while "2.5" reads as 2.5 and "1,5"
        // as 1.5. "10%" is a tenth here: 200*10% = 20.
        val cases = mapOf(
            "1+2*3" to 7.0, "(1+2)*3" to 9.0, "2^10" to 1024.0, "√25-1" to 4.0,
            "200*10%" to 20.0, "1.500×2" to 3000.0, "5÷2" to 2.5, "1,5+2,25" to 3.75,
            "2.5*2" to 5.0, "12+30*2 =" to 72.0
        )
        // Compared within 1e-9; a null result fails at !!.
        cases.forEach { (expr, value) -> assertEquals(expr, value, SmartCalculator.evaluateExpression(expr)!!, 1e-9) }
        assertEquals(Math.PI, SmartCalculator.evaluateExpression("π")!!, 1e-9)
        assertNull(SmartCalculator.evaluateExpression("12+abc"))
        assertNull(SmartCalculator.evaluateExpression("+"))
    }

    @Test
    fun spokenSumsAndWeightPrices() {
        // nghìn multiplies by 1000: 200000 + 50000 = 250000, shown grouped as 250.000.
        val sum = SmartCalculator.trySolveSpokenVietnameseMath("200 nghìn cộng 50 nghìn bằng bao nhiêu")!!
        assertEquals("250.000" to "250000", sum.shortAnswer to sum.rawNumber)
        // rưỡi adds a half: 2 500 000 / 625 000 = 4.
        assertEquals("4", SmartCalculator.trySolveSpokenVietnameseMath("2 triệu rưỡi chia 625 nghìn")!!.rawNumber)
        // At 55 nghìn per cân, one lạng is 5500, so 2 lạng 3 costs 2.3 × 5500 = 12650.
        assertEquals(
            GeminiClient.MathAiResult("12.650đ", "2.3*5500=", "12650"),
            SmartCalculator.trySolveSpokenVietnameseMath("55 nghìn 1 cân thì 2 lạng 3 giá bao nhiêu")
        )
        // 30k per cân gives 3000 per lạng, so 2 lạng rưỡi is 2.5 × 3000 = 7500.
        assertEquals("7500", SmartCalculator.trySolveSpokenVietnameseMath("30k 1 cân 2 lạng rưỡi")!!.rawNumber)
        // A time phrase with a number is not treated as math.
        assertNull(SmartCalculator.trySolveSpokenVietnameseMath("hẹn 5 giờ gặp nhé"))
        assertTrue(SmartCalculator.looksLikeSpokenMathQuestion("30 nghìn 1 cân thì 2 lạng giá bao nhiêu tiền"))
    }
}
