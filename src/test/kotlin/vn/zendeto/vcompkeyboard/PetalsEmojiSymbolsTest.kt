/*
 * Tests the symbol petals around keys, the emoji board and the symbol browser through
 * KeyboardHost, using helpers of its own. drag() moves from a key by key-sized steps and can hold
 * before the release. texts() lists every TextView in the input view, and tap() clicks one by its
 * exact text. Changes to petals and emoji use are made in one service and checked in a second
 * KeyboardHost, so they must be stored beyond a single service instance.
 */
package vn.zendeto.vcompkeyboard

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class PetalsEmojiSymbolsTest {
    /** Presses key [id], drags by ([dx], [dy]) key sizes, stays there [holdMs] and lets go. */
    private fun KeyboardHost.drag(id: String, dx: Float, dy: Float, holdMs: Long = 0) {
        val v = ime.keyboardView
        // Keys are looked up by id such as "k_2_10", not by label; an unknown id throws.
        val r = v.keys.first { it.id == id }.rect
        val t = SystemClock.uptimeMillis()
        // f is the fraction of the way travelled. With dx = 1 and f = 1 the point lies one key
        // width to the right of the key's center.
        fun send(a: Int, f: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, r.centerX() + dx * r.width() * f, r.centerY() + dy * r.height() * f, 0))
        send(MotionEvent.ACTION_DOWN, 0f)
        // Four moves reach the target point before any hold.
        for (s in 1..4) send(MotionEvent.ACTION_MOVE, s / 4f)
        // Advancing the looper clock by holdMs lets callbacks timed within that span run before
        // release. After the 600 ms holds in the deck test, the petal's chips are offered.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        send(MotionEvent.ACTION_UP, 1f)
        idle()
    }

    private fun KeyboardHost.texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Unlike chips(), this takes every TextView in the whole input view, clickable or not,
            // in view order.
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(input)
        return out
    }

    private fun KeyboardHost.tap(text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Clicks the first TextView anywhere in the input view with this text, and throws if there
        // is none.
        find(input)!!.performClick()
        idle()
    }

    @Test
    fun releasingOnPetalTypesIt() {
        val host = KeyboardHost().start()
        // Releasing one key height above k_2_10 is expected to type "@", and one key width right
        // of k_3_10 to type "#".
        host.drag("k_2_10", 0f, -1f)
        host.touch("\"")
        host.drag("k_3_10", 1f, 0f)
        assertEquals("@\"#", host.edit.text.toString())
    }

    @Test
    fun deckSwapChangeAndDeleteAreKeptByNewService() {
        var host = KeyboardHost().start()
        try {
            host.drag("k_4_10", -1f, -1f, 600)
            // Each 600 ms hold offers chips for that petal. The top-left petal is swapped with the
            // center, the top one is changed to → and the top-right one is deleted.
            host.tapChip("⇄ \"÷\" vào tâm")
            host.drag("k_4_10", 0f, -1f, 600)
            host.tapChip("✎ Đổi ký hiệu")
            host.tap("→")
            host.drag("k_4_10", 1f, -1f, 600)
            host.tapChip("🗑️ Xóa cánh")
            // A new KeyboardHost builds a new service, so the changed petals must now come from
            // stored data.
            host = KeyboardHost().start()
            host.touch("×")
            host.drag("k_4_10", -1f, -1f)
            host.drag("k_4_10", 0f, -1f)
            host.drag("k_4_10", 1f, -1f)
            assertTrue(host.texts().contains("→ Mũi tên"))
            host.tap("⌨")
            assertEquals("÷×→", host.edit.text.toString())
        } finally {
            // Puts the three petals back even when an assert fails, because the changes outlive
            // the service and would otherwise carry into later tests.
            SymbolBloomManager.swapPetalWithCenter(host.ime, "k_4_10", "top_left", "×")
            SymbolBloomManager.saveCustomPetal(host.ime, "k_4_10", "top", SymbolPetal("·", "chấm nhân"))
            SymbolBloomManager.saveCustomPetal(host.ime, "k_4_10", "top_right", SymbolPetal("∏", "tích pi"))
        }
    }

    @Test
    fun emojiBoardTypesPickAndPutsMostUsedFirst() {
        var host = KeyboardHost().start()
        host.touch("😀")
        val board = host.texts()
        // Takes the TextView three places after ⌨ on the board as the emoji to use.
        val emoji = board[board.indexOf("⌨") + 3]
        host.tap(emoji)
        host.tap(emoji)
        assertEquals(emoji + emoji, host.edit.text.toString())
        // A new service, so the use count must come from stored data; after two uses the emoji is
        // expected right after ⌨.
        host = KeyboardHost().start()
        host.touch("😀")
        val again = host.texts()
        assertEquals(emoji, again[again.indexOf("⌨") + 1])
    }

    @Test
    fun emojiSearchAddsEmojiAndSymbolChips() {
        val host = KeyboardHost().start()
        host.touch("☰")
        host.touch("🔍😀")
        // The query is typed after ☰, 🔍😀 and abc; the chips must then include 🇻🇳 for "vn" and ★
        // once "sao" is added.
        host.touch("abc")
        host.type("vn")
        assertTrue(host.chips().contains("🇻🇳"))
        host.type(" sao")
        assertTrue(host.chips().contains("★"))
    }

    @Test
    fun symbolBrowserTypesPickAndSearchFindsByName() {
        val host = KeyboardHost().start()
        host.touch("☰")
        host.touch("Ω")
        // Tapping → in the browser types it at once.
        host.tap("→")
        assertEquals("→", host.edit.text.toString())
        host.tap("⌨")
        host.touch("abc")
        host.type(" tim")
        host.touch("☰")
        // The typed " tim" serves as the query for Tìm Ω, whose results must include ♥.
        host.touch("Tìm Ω")
        assertTrue(host.texts().contains("♥"))
    }
}
