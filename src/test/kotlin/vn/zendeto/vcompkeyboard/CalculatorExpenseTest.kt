/*
 * Robolectric tests that type into a fresh KeyboardHost and read or tap the suggestion chips for
 * arithmetic results, formatted numbers and expense logging, then check the edit text and the
 * stored expenses.
 */
package vn.zendeto.vcompkeyboard

import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalculatorExpenseTest {
    @Test
    fun expressionChipPutsTheResultIn() {
        val host = KeyboardHost().start()
        // × binds tighter than +, so 12 + 60 gives 72; tapping the chip appends " = 72", and
        // afterwards no result chip is left.
        host.type("12+30×2")
        assertEquals(listOf("= 72", "→ 72"), host.chips().take(2))
        host.tapChip("= 72")
        assertEquals("12+30×2 = 72", host.edit.text.toString())
        assertFalse(host.chips().any { it.startsWith("= ") })
    }

    @Test
    fun numberGetsFormattedChipsAndCalculateNowTakesTheFirst() {
        val host = KeyboardHost().start()
        host.type("6520000")
        // The same amount is offered grouped with dots, as money with đ, and rounded to millions
        // with a decimal comma.
        assertEquals(listOf("→ 6.520.000", "💰 6.520.000đ", "≈ 6,52 triệu"), host.chips().take(3))
        host.touch("☰")
        host.touch("= Tính")
        assertEquals("6.520.000", host.edit.text.toString())
    }

    @Test
    fun expenseChipRecordsAmountNoteAndApp() {
        val host = KeyboardHost().start()
        host.ime.currentInputEditorInfo.packageName = "com.zing.zalo"
        // The trailing number is the amount and the words before it are the note. The package name
        // set above must show as "Zalo", and the chip shows the amount as "50k".
        host.type("An trua 50000")
        host.tapChip("💸 Ghi chi 50k")
        val module = SmartExpenseModule(RuntimeEnvironment.getApplication())
        val entry = module.getAllExpenses().single()
        assertEquals(Triple(50000L, "An trua", "Zalo"), Triple(entry.amount, entry.note, entry.appName))
        assertEquals(50000L, module.getTodayTotal())
        assertEquals("An trua 50000", host.edit.text.toString())
        // A file cut short is not overwritten by the next expense, and the notice says so.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "vcomp_expenses.json")
        // Dropping the last two characters leaves JSON that cannot be parsed. After the next
        // expense the file must be unchanged, and the first item in the bar must start with a
        // warning sign.
        val cut = file.readText().dropLast(2)
        file.writeText(cut)
        host.type(" 20000")
        host.tapChip("💸 Ghi chi 20k")
        assertEquals(cut, file.readText())
        val notice = (host.ime.suggestionView.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertTrue(notice.text.startsWith("⚠️"))
    }

    @Test
    fun noExpenseChipWhileTheModuleIsOff() {
        SmartExpenseModule.setEnabled(RuntimeEnvironment.getApplication(), false)
        val host = KeyboardHost().start()
        host.type("12+30×200")
        // The result is grouped with a dot (12 + 6000 = 6.012), and no expense chip appears.
        assertTrue(host.chips().contains("= 6.012"))
        assertFalse(host.chips().any { it.startsWith("💸") })
    }
}
