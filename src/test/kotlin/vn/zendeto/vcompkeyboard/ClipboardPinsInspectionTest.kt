/*
 * Robolectric tests for the clipboard drawer, pinned chips per app, word inspection and the A1
 * rhyme inspector. The helpers walk the view tree depth-first to find TextViews by exact label,
 * tap or long-press them, and then idle the host so posted work runs before the next assertion.
 * startIn opens a new input session for a package name, which is how the tests move between apps.
 */
package vn.zendeto.vcompkeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clipboard drawer, pinned reminders, word inspection, A1 rhyme inspector. */
@RunWith(RobolectricTestRunner::class)
class ClipboardPinsInspectionTest {
    private val host = KeyboardHost()
    private fun text() = host.edit.text.toString()
    private fun views(v: View = host.input): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
    private fun tap(label: String) { views().first { it.text.toString() == label }.performClick(); host.idle() }
    private fun row(label: String) = views().first { it.text.toString() == label }.parent as ViewGroup
    /**
     * Each clipboard row carries a "Xóa" button, so rows are found through it and named by the
     * text of their first child, in screen order.
     */
    private fun rows() = views().filter { it.text.toString() == "Xóa" }.map { ((it.parent as ViewGroup).getChildAt(0) as TextView).text.toString() }
    private fun barChips() = host.ime.suggestionView.chips

    private fun startIn(app: String) {
        val info = EditorInfo().apply { packageName = app }
        (host.ime.onCreateInputMethodInterface() as InputMethod).startInput(host.edit.onCreateInputConnection(info), info)
        host.idle()
    }

    private fun longPress(chip: String) {
        views(host.ime.suggestionView).first { it.text.toString() == chip }.performLongClick()
        host.idle()
    }

    @Test
    fun copiedTextsAreListedTypedPinnedDeletedAndCleared() {
        host.start()
        val clipboard = host.ime.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        for (t in listOf("một", "hai", "ba")) clipboard.setPrimaryClip(ClipData.newPlainText("", t))
        host.touch("☰"); host.touch("📋")
        // Clips set in the order một, hai, ba are listed newest first.
        assertEquals(listOf("ba", "hai", "một"), rows())
        tap("hai")
        assertEquals("hai", text())
        // Child 1 of a row moves it to the top, and that item is the only one to survive "Xóa
        // hết"; child 2 deletes its row.
        row("một").getChildAt(1).performClick()
        assertEquals(listOf("một", "ba", "hai"), rows())
        row("ba").getChildAt(2).performClick()
        assertEquals(listOf("một", "hai"), rows())
        tap("Xóa hết")
        assertEquals(listOf("một"), rows())
        tap("⌨")
        assertEquals(View.VISIBLE, host.ime.keyboardView.visibility)
    }

    @Test
    fun pinsShowInTheirAppOnceAndRemovalDropsThemEverywhere() {
        host.start()
        startIn("app.a")
        val word = barChips().first()
        longPress(word)
        // A second long press in the same app must not add a second pin, and a pin made in app.a
        // is not shown in app.b; the count check below covers the presses from both apps.
        startIn("app.a")
        longPress(word)
        startIn("app.b")
        assertFalse("📌 $word" in barChips())
        longPress(word)
        startIn("app.a")
        assertEquals(1, barChips().count { it == "📌 $word" })
        host.tapChip("📌 $word")
        assertEquals(word, text())
        startIn("app.b")
        // Long-pressing the pin chip in one app removes the pin from every app.
        longPress("📌 $word")
        startIn("app.a")
        assertFalse("📌 $word" in barChips())
    }

    @Test
    fun inspectionShowsAnatomyChipsAndKeysThenRestoresTheTypedForm() {
        host.start()
        host.type("toi viet")
        host.tapChip("việt")
        host.touch("☰"); host.touch("Soi từ")
        assertTrue(views(host.ime.suggestionView).any { it.text.startsWith("Cấu tạo: việt = v(") })
        assertEquals("việt ✓", barChips().first())
        // The keyboard's teaching overlay must show the same A1 code that the engine computes for
        // the word.
        assertEquals(VCompEngine.encodeA1("việt")!!.a1, host.ime.keyboardView.teaching!!.a1Code)
        host.touch("Gốc")
        // "Gốc" brings back the typed "viet" and keeps the capital and trailing space that the
        // accepted suggestion left.
        assertEquals("Toi viet ", text())
        host.touch("Xong")
        assertNull(host.ime.keyboardView.teaching)
    }

    @Test
    fun a1InspectorListsTheRhymeFamilyBestRankFirst() {
        host.start()
        host.type("toi viet")
        host.tapChip("việt")
        host.touch("☰"); host.touch("Vần A1")
        val family = barChips()
        assertTrue("việt" in family && family.size > 1 && family.all { it.startsWith("v") })
        // The family must already be in ascending getWordRank order, so the best-ranked word comes
        // first.
        assertEquals(family.sortedBy { DataDictionary.getWordRank(it) }, family)
        val other = family.first { it != "việt" }
        host.tapChip(other)
        assertEquals("Toi $other ", text())
        host.touch("Đóng A1")
        assertFalse(barChips() == family)
    }
}
