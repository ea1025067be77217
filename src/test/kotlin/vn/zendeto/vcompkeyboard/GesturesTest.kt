package vn.zendeto.vcompkeyboard

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GesturesTest {
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { texts((v as ViewGroup).getChildAt(it)) }

    @Test
    fun swipeTypingCommitsAWord() {
        val host = KeyboardHost().start()
        // From the space bar: the analyzer's launchpad lexicon, capitalised at the start.
        host.touch("space", "c", "o", "n")
        assertEquals("Còn ", host.edit.text.toString())
        // A straight glide the analyzer leaves: the English glide word, its alternates as chips.
        host.touch("s", "l")
        assertEquals("Còn school ", host.edit.text.toString())
        assertTrue("still" in host.chips())
    }

    @Test
    fun wordEditGestures() {
        val host = KeyboardHost().start()
        host.type("viet")
        // The preview for digit 5 matches what the drag below commits.
        assertEquals("Việt", host.ime.rulePreview().first { it.digit == '5' }.morphedWord)
        host.touch("5", "t")
        assertEquals("Việt", host.edit.text.toString())
        // On the last word once it is committed: the same mark again takes the tone off.
        host.type(" ")
        host.touch("5", "t")
        // Repeating the mark on the committed word takes the tone off.
        assertEquals("Viêt ", host.edit.text.toString())
        // A drag along the digits that turns back is a chain, named in the notice.
        host.touch("2", "4", "3")
        // Tone 2, then 4, then 3 ends on hỏi, and the notice names each step.
        assertEquals("Viểt ", host.edit.text.toString())
        assertTrue("Huyền → Ngã → Hỏi: Viểt" in texts(host.ime.suggestionView))
        // A letter to its right-hand key is its tone; a letter onto space, its onset.
        host.touch("j", "k")
        host.touch("c", "space")
        assertEquals("Kiệt ", host.edit.text.toString())
        // A drag on shift cycles the word's case.
        host.touch("⇧", "/")
        assertEquals("KIỆT ", host.edit.text.toString())
        // A digit's mark on the typed word leaves the letters and the digit as a chip.
        host.type("viet")
        host.touch("5", "t")
        // The chip keeps the raw letters with the digit instead of the marked word.
        host.tapChip("viet5")
        assertEquals("KIỆT viet5 ", host.edit.text.toString())
    }

    @Test
    fun editGestureWithoutAWordChangesNothing() {
        val host = KeyboardHost().start()
        // With no word, neither a tone drag nor a digit chain changes the text.
        host.touch("5", "t")
        host.touch("1", "3")
        assertEquals("", host.edit.text.toString())
    }

    @Test
    fun fourStageInputAddsOrMorphsASyllable() {
        val host = KeyboardHost().start()
        host.type("viet")
        host.touch("☰")
        // "4S+" appends a new syllable from four keys, keeping "Viet".
        host.touch("4S+")
        for (k in listOf("v", "n", "t", "s")) host.touch(k)
        assertEquals("Viet viết ", host.edit.text.toString())
        host.touch("☰")
        // "4S⇄" replaces the syllable just added rather than adding another.
        host.touch("4S⇄")
        for (k in listOf("v", "n", "t", "j")) host.touch(k)
        assertEquals("Viet việt ", host.edit.text.toString())
    }
}
