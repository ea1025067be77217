/*
 * Runs the keyboard service for tests the way the platform would. start() builds an Activity
 * holding an EditText, creates VCompInputMethodService, and lays its input view out 1080 pixels
 * wide. It then starts input on the EditText's connection. touch() and type() press keys by label
 * through synthetic touch events, and chips() and tapChip() read and tap the suggestion bar. Every
 * action ends with idle(), so posted work has run before the caller checks the editor.
 */
package vn.zendeto.vcompkeyboard

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/**
 * The host's part, as the platform does it: creates the keyboard service, binds an EditText to it
 * and touches its keys. Run as the README's start command:
 * mvn -B -q test -Dtest=KeyboardHost -Dtype="xin chao"
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardHost {
    /**
     * The three fields are set only by start(), which must run before any other method.
     */
    lateinit var ime: VCompInputMethodService
    lateinit var edit: EditText
    lateinit var input: View

    fun start(): KeyboardHost {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        edit = EditText(activity)
        activity.setContentView(edit)
        ime = Robolectric.buildService(VCompInputMethodService::class.java).create().get()
        input = ime.onCreateInputView()
        // The width is fixed and the height left free, then the view is laid out, so key
        // rectangles get real coordinates for the touch events.
        input.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        input.layout(0, 0, input.measuredWidth, input.measuredHeight)
        val info = EditorInfo()
        // EditText.onCreateInputConnection fills info with the editor's settings, and both are
        // then handed to the service.
        val ic = edit.onCreateInputConnection(info)
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        idle()
        return this
    }

    fun idle() {
        // Runs the main looper 20 times with a 5 ms sleep between runs, so work posted from other
        // threads can arrive and then run before the caller checks state.
        repeat(20) {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Presses and releases the key that shows [label], or drags along [path] of key labels. */
    fun touch(vararg path: String) {
        val view = ime.keyboardView
        // Each label maps to the center of the first key showing it; a label no key shows throws
        // NoSuchElementException.
        val points = path.map { label -> view.keys.first { it.label == label }.rect.let { r -> r.centerX() to r.centerY() } }
        // Every event carries this same down time and event time, so to the view the gesture takes
        // no time.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) = view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.first, p.second, 0))
        send(MotionEvent.ACTION_DOWN, points.first())
        for (i in 1 until points.size) {
            val (x0, y0) = points[i - 1]; val (x1, y1) = points[i]
            // Each hop between keys is split into 8 moves. For example, from x 100 to x 180 the
            // moves land at 110, 120, … 180, so the view sees a path rather than a jump.
            for (s in 1..8) send(MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * s / 8) to (y0 + (y1 - y0) * s / 8))
        }
        // With one label there are no moves, so a down and an up on the same point make a tap.
        send(MotionEvent.ACTION_UP, points.last())
        idle()
    }

    /** Types [text] key by key: space, shift for capitals, and each character's own key (a digit that shows a word: dragged onto space). */
    fun type(text: String) {
        for (ch in text) {
            when {
                ch == ' ' -> touch("space")
                // Tapping a key that shows a launchpad word takes that word, so such a key is
                // dragged onto space instead, to type the character itself.
                ime.keyboardView.keys.any { it.label == ch.toString() && ime.keyboardView.launchpadWordOf(it) != null } -> touch(ch.toString(), "space")
                // ⇧ is pressed only when the view is not already shifted, then the lowercase key
                // is touched.
                ch.isUpperCase() -> { if (!ime.keyboardView.isShifted) touch("⇧"); touch(ch.lowercase()) }
                else -> touch(ch.toString())
            }
        }
    }

    fun chips(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // A chip is any TextView with a click listener in the suggestion view, collected depth
            // first in view order.
            if (v is TextView && v.hasOnClickListeners()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ime.suggestionView)
        return out
    }

    fun tapChip(text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.hasOnClickListeners()) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Throws if no clickable TextView has exactly this text.
        find(ime.suggestionView)!!.performClick()
        idle()
    }

    @Test
    fun run() {
        start()
        // Types "xin chao" when the type system property is unset.
        type(System.getProperty("type") ?: "xin chao")
        println("editor: " + edit.text)
        println("chips: " + chips())
        // Also opens the settings screen and prints whether it finished at once.
        val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("settings: " + settings.javaClass.simpleName + if (settings.isFinishing) " finished" else " started")
    }
}
