/*
 * Tests MainActivity, the settings screen, by walking every view under its window. It covers
 * saving and clearing the API key with the AI switch, and the expense list with per-entry delete,
 * report export and clear all. It also opens the screen from the keyboard's command layer. Each
 * change is checked through a separate GeminiClient or SmartExpenseModule, or through a newly
 * built activity. So the screen must store its state where those objects read it, not only in its
 * views.
 */
package vn.zendeto.vcompkeyboard

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Lists v and all its descendants depth first, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun MainActivity.all() = views(window.decorView)
    /**
     * Clicks the first TextView whose text equals label; Buttons and Switches match too, since
     * both are TextViews.
     */
    private fun MainActivity.click(label: String) = all().filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
    private fun MainActivity.texts() = all().filterIsInstance<TextView>().joinToString("\n") { it.text }

    @Test
    fun keyAndAiSwitchAreKept() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A second client on the same context, used to read back what the screen saves.
        val gemini = GeminiClient(activity)
        // The first EditText on the screen is taken to be the key field.
        activity.all().filterIsInstance<EditText>().first().setText("test-key")
        activity.click("Lưu API Key")
        assertTrue(gemini.isAiEnabled())
        assertTrue(activity.texts().contains("Model: " + gemini.getActiveModelDisplayName()))
        // Turning the switch off must disable AI while the key stays saved, and a newly built
        // activity must show the switch off.
        activity.all().filterIsInstance<Switch>().first { it.text == "Dùng AI" }.performClick()
        assertFalse(gemini.isAiEnabled())
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(again.all().filterIsInstance<Switch>().first { it.text == "Dùng AI" }.isChecked)
        // Deleting the key on the second activity clears the key that the first activity saved.
        again.click("Xóa API Key")
        assertEquals("", gemini.getApiKey())
    }

    @Test
    fun expensesShowAndAreRemovedAndCleared() {
        val module = SmartExpenseModule(RuntimeEnvironment.getApplication())
        module.addExpense(50000, "cà phê", "com.example.chat")
        Thread.sleep(2) // entry ids are the time in ms
        module.addExpense(120000, "ăn trưa", "com.example.chat")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 50.000 + 120.000 = 170.000, grouped with dots and followed by đ.
        assertTrue(activity.texts().contains("Hôm nay: 170.000đ"))
        assertTrue(activity.texts().contains("cà phê"))
        // Deleting the first row must leave one stored entry and redraw the list with one Xóa
        // button.
        activity.all().filterIsInstance<Button>().first { it.text == "Xóa" }.performClick()
        assertEquals(1, module.loadEntries().size)
        assertEquals(1, activity.all().filterIsInstance<Button>().count { it.text == "Xóa" })
        activity.click("Xuất báo cáo")
        // The started intent wraps another intent in EXTRA_INTENT, as a chooser does, and the
        // wrapped intent's EXTRA_TEXT holds the report.
        assertTrue(Shadows.shadowOf(activity).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
            .getStringExtra(android.content.Intent.EXTRA_TEXT)!!.isNotEmpty())
        activity.click("Xóa tất cả")
        assertTrue(module.loadEntries().isEmpty())
        assertTrue(activity.texts().contains("Hôm nay: 0đ"))
        // The switch state is read back through SmartExpenseModule.isEnabled, not from the view.
        activity.all().filterIsInstance<Switch>().first { it.text == "Bật ghi chép chi tiêu" }.performClick()
        assertFalse(SmartExpenseModule.isEnabled(activity))
    }

    @Test
    fun openSettingsFromKeyboardStartsSettingsScreen() {
        val host = KeyboardHost().start()
        host.touch("☰")
        // ⚙ on the command layer must start MainActivity from the service.
        host.touch("⚙")
        val started = Shadows.shadowOf(host.ime).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
