/*
 * Drives the real keyboard through KeyboardHost to test the command layer that ☰ opens. It covers
 * cursor moves and selection, word and paragraph deletion, clipboard copy, cut and paste, undo and
 * redo, shorthand conversion and back, and web search with domain chips. Each test first types
 * text, so the editor holds what typing produced, capitalised at each line start. The test then
 * reads the EditText's text and selection after each tap.
 */
package vn.zendeto.vcompkeyboard

import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

/** Editing commands and shorthand convert, from the command layer's keys. */
@RunWith(RobolectricTestRunner::class)
class EditingCommandsTest {
    /**
     * Set only by start(), so each test must call start before it reads text or selection.
     */
    private lateinit var host: KeyboardHost
    private fun text() = host.edit.text.toString()
    private fun sel() = host.edit.selectionStart to host.edit.selectionEnd

    /** Types [typed] (↵ for a line break), then taps ☰ and the command keys [keys] in turn. */
    private fun start(typed: String, vararg keys: String) {
        host = KeyboardHost().start()
        // Lines are joined with the ↵ key, because type() would look for a key labelled with the
        // line-break character.
        typed.split("\n").forEachIndexed { i, line -> if (i > 0) host.touch("↵"); host.type(line) }
        host.touch("☰")
        keys.forEach { host.touch(it) }
    }

    @Test
    fun cursorMovesAndSelectionStayInTheLine() {
        start("xin\nchao")
        assertEquals("Xin\nChao", text())
        // From the end of "Xin\nChao" (offset 8), ⇤ goes to the start of the second line, offset
        // 4; after ◀ steps back into the first line, ⇤ reaches 0.
        host.touch("⇤"); assertEquals(4 to 4, sel())
        host.touch("◀"); assertEquals(3 to 3, sel())
        host.touch("⇤"); assertEquals(0 to 0, sel())
        // ▶ puts the cursor at 1, and chọn ⇲ selects from there only to the end of the first line,
        // offset 3, not past the line break.
        host.touch("▶"); host.touch("chọn ⇲"); assertEquals(1 to 3, sel())
        host.touch("◀"); host.touch("⇥"); assertEquals(3 to 3, sel())
        // With the cursor at 3, ⇱ chọn selects back to the line start, giving 0 to 3.
        host.touch("⇱ chọn"); assertEquals(0 to 3, sel())
    }

    @Test
    fun deleteWordsAndParagraph() {
        // Xóa từ removes the last word "nam" with its trailing space, leaving "Ba bon " on the
        // second line.
        start("mot hai\nba bon nam ", "Xóa từ")
        assertEquals("Mot hai\nBa bon ", text())
        // ⇤ then ◀ puts the cursor at the end of the first line, and Xóa đoạn removes that whole
        // paragraph together with its line break.
        host.touch("⇤"); host.touch("◀"); host.touch("Xóa đoạn")
        assertEquals("Ba bon ", text())
        // "Ba bon " has only two words, so asking to delete 3 from the end empties the editor
        // instead of failing.
        host.touch("⇥"); host.touch("Xóa 3 từ")
        assertEquals("", text())
    }

    @Test
    fun copyCutAndPasteUseTheSystemClipboard() {
        start("xin chao", "Chép")
        val clipboard = host.ime.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Xin chao", clipboard.primaryClip!!.getItemAt(0).text.toString())
        host.touch("Cắt")
        assertEquals("", text())
        // After the cut, the clipboard still holds "Xin chao", so two pastes insert it twice.
        host.touch("Dán"); host.touch("Dán")
        assertEquals("Xin chaoXin chao", text())
    }

    @Test
    fun undoAndRedoWalkTheEditHistory() {
        start("xin chao ", "Xóa từ", "↶")
        assertEquals("Xin chao ", text())
        host.touch("↷"); assertEquals("Xin ", text())
        // Each typed word is a history step of its own. After the redo, the first undo brings back
        // "chao " and the second removes the typed "chao ". The third undo removes "Xin ", and two
        // redos retype both words.
        host.touch("↶"); host.touch("↶"); assertEquals("Xin ", text())
        host.touch("↶"); assertEquals("", text())
        host.touch("↷"); host.touch("↷"); assertEquals("Xin chao ", text())
    }

    @Test
    fun shorthandConvertsAndDecodesBack() {
        for (system in listOf("→A1", "→VV1", "→Giờ")) {
            start("xin ban", system)
            // The conversion system's name is passed as the assertion message. Conversion must
            // change the text, and →Chữ must decode it back; the comparison is in lowercase
            // because the case can change along the way.
            assertNotEquals(system, "Xin ban", text())
            host.touch("→Chữ")
            assertEquals(system, "xin ban", text().lowercase())
        }
    }

    @Test
    fun searchAndUrlDomainChips() {
        start("vcomp", "Tìm", ".com")
        val search = Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_WEB_SEARCH to "Vcomp", search.action to search.getStringExtra(SearchManager.QUERY))
        // The .vn chip leaves "Vcomp.vn", so the domain chosen before it is not kept alongside.
        host.tapChip(".vn")
        assertEquals("Vcomp.vn", text())
    }
}
