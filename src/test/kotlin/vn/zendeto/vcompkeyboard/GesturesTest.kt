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
        host.touch("space", "c", "o", "n")
        println("swipe: '" + host.edit.text + "' " + host.chips())
        assertTrue(host.edit.text.toString().matches(Regex("\\p{L}+ ")))
    }

    @Test
    fun wordEditGestures() {
        val host = KeyboardHost().start()
        host.type("viet")
        host.touch("5", "t")
        assertEquals("Việt", host.edit.text.toString())
        // On the last word once it is committed: the same mark again takes it off.
        host.type(" ")
        host.touch("5", "t")
        assertEquals("Viet ", host.edit.text.toString())
        // A drag along the digits that turns back is a chain, named in the notice.
        host.touch("2", "4", "3")
        println("chain: '" + host.edit.text + "' " + texts(host.ime.suggestionView))
        assertTrue(texts(host.ime.suggestionView).any { it.startsWith("Huyền → ") })
    }

    @Test
    fun editGestureWithoutAWordChangesNothing() {
        val host = KeyboardHost().start()
        host.touch("5", "t")
        host.touch("1", "3")
        assertEquals("", host.edit.text.toString())
    }

    @Test
    fun fourStageInputAddsOrMorphsASyllable() {
        val host = KeyboardHost().start()
        host.type("viet")
        host.touch("☰")
        host.touch("4S+")
        for (k in listOf("v", "n", "t", "s")) host.touch(k)
        assertEquals("Viet viết ", host.edit.text.toString())
        host.touch("☰")
        host.touch("4S⇄")
        for (k in listOf("v", "n", "t", "j")) host.touch(k)
        assertEquals("Viet việt ", host.edit.text.toString())
    }
}
