/*
 * Checks that a newly started keyboard puts the suggestion bar above the key view and offers
 * NextWordPredictor's sentence starters as its chips. It also checks that typed keys, backspace
 * and punctuation reach the EditText, with a capital letter at each sentence start.
 */
package vn.zendeto.vcompkeyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardStartTest {
    @Test
    fun startShowsBarOverKeysWithSentenceStarters() {
        val host = KeyboardHost().start()
        val root = host.input as android.view.ViewGroup
        assertTrue(root.getChildAt(0) is SuggestionBarView)
        assertTrue(root.getChildAt(1) is VCompKeyboardView)
        assertTrue(host.chips().isNotEmpty())
        // The chips must equal the starters list exactly, in the same order.
        assertEquals(NextWordPredictor.getSentenceStarters(), host.chips())
    }

    @Test
    fun typingOnKeysReachesEditor() {
        val host = KeyboardHost().start()
        host.type("xin chao ")
        assertEquals("Xin chao ", host.edit.text.toString())
        host.type("ab")
        // ⌫ removes only the last typed letter.
        host.touch("⌫")
        assertEquals("Xin chao a", host.edit.text.toString())
        host.touch(".")
        host.touch("space")
        // After ". " the next letter is capitalised, so "b" comes out as "B".
        host.type("b")
        assertEquals("Xin chao a. B", host.edit.text.toString())
    }
}
