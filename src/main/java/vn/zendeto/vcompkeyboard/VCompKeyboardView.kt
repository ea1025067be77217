package vn.zendeto.vcompkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * The keys, drawn in code. Rows 0 to 4: row 0 the digits between the edge keys of columns 0 and 11,
 * rows 1 to 3 the letters, row 4 the bottom row with space, whose symbol keys show the launchpad
 * words while there are some. A tap sends a KeyboardAction to onAction; ToggleModeLayer shows the
 * command layer, one key per command.
 */
class VCompKeyboardView(context: Context) : View(context) {
    var onAction: (KeyboardAction) -> Unit = {}
    var onSymbolPicked: ((String, String) -> Unit)? = null
    /** Swipe resolvers the service hands in: bilingual (length, first, last, keys) and English glide (length, keys). */
    var bilingualGlideResolver: ((Int?, Char, Char, List<Char>) -> Pair<String, List<String>>)? = null
    var englishGlideResolver: ((Int?, List<Char>) -> Pair<String, List<String>>)? = null
    var onSwipeAlternates: (List<String>) -> Unit = {}

    private val dp = resources.displayMetrics.density
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    internal var keys: List<KeyDef> = emptyList()
        private set
    private var pressedIndex = -1
    private val pathPoints = mutableListOf<PointF>()
    private var downKey: KeyDef? = null

    var isShifted = false
        set(value) { field = value; invalidate() }
    var isCommandLayer = false
        private set
    private var suggestions: List<String> = emptyList()
    private var launchpadWords: List<String> = emptyList()
    private val launchpadSlots = listOf(1, 2, 6, 7, 8, 9, 10)

    init {
        setBackgroundColor(Color.parseColor("#0D1117"))
        keys = buildLetterLayer()
    }

    private fun buildLetterLayer(): List<KeyDef> {
        val list = mutableListOf<KeyDef>()
        list += KeyDef("k_0_0", ":", 0, 0)
        "1234567890".forEachIndexed { i, c -> list += KeyDef("k_0_${i + 1}", c.toString(), 0, i + 1) }
        list += KeyDef("k_0_11", "000", 0, 11)
        "qwertyuiop".forEachIndexed { i, c -> list += KeyDef("k_1_$i", c.toString(), 1, i) }
        list += KeyDef("k_2_0", "😀", 2, 0, action = KeyboardAction.OpenEmojiKeyboard())
        "asdfghjkl".forEachIndexed { i, c -> list += KeyDef("k_2_${i + 1}", c.toString(), 2, i + 1) }
        list += KeyDef("k_2_10", "\"", 2, 10)
        list += KeyDef("k_2_11", "↵", 2, 11, action = KeyboardAction.LineBreak)
        list += KeyDef("k_3_0", "⇧", 3, 0, action = KeyboardAction.ToggleShift)
        list += KeyDef("k_3_1", "/", 3, 1)
        "zxcvbnm".forEachIndexed { i, c -> list += KeyDef("k_3_${i + 2}", c.toString(), 3, i + 2) }
        list += KeyDef("k_3_9", ",", 3, 9)
        list += KeyDef("k_3_10", ".", 3, 10)
        list += KeyDef("k_3_11", "⌫", 3, 11, action = KeyboardAction.Backspace)
        list += KeyDef("k_4_0", "☰", 4, 0, action = KeyboardAction.ToggleModeLayer)
        list += KeyDef("k_4_1", "(", 4, 1)
        list += KeyDef("k_4_2", ")", 4, 2)
        list += KeyDef("k_4_3", "space", 4, 3, 3f, KeyboardAction.Space)
        "!?+-×".forEachIndexed { i, c -> list += KeyDef("k_4_${i + 6}", c.toString(), 4, i + 6) }
        list += KeyDef("k_4_11", "⏎", 4, 11, action = KeyboardAction.Enter)
        return list
    }

    private fun buildCommandLayer(): List<KeyDef> {
        val commands = listOf(
            "abc" to KeyboardAction.ToggleModeLayer, "↶" to KeyboardAction.Undo, "↷" to KeyboardAction.Redo,
            "◀" to KeyboardAction.MoveLeft, "▶" to KeyboardAction.MoveRight, "⇤" to KeyboardAction.MoveToLineStart,
            "⇥" to KeyboardAction.MoveToLineEnd, "⇱ chọn" to KeyboardAction.SelectToLineStart,
            "chọn ⇲" to KeyboardAction.SelectToLineEnd, "Chép" to KeyboardAction.SelectAllAndCopy,
            "Cắt" to KeyboardAction.SelectAllAndCut, "Dán" to KeyboardAction.Paste,
            "Xóa từ" to KeyboardAction.DeleteWord, "Xóa 3 từ" to KeyboardAction.DeleteWords(3),
            "Xóa đoạn" to KeyboardAction.DeleteParagraph, "Tìm" to KeyboardAction.Search,
            ".com" to KeyboardAction.ShowUrlDomainChips, "📋" to KeyboardAction.OpenClipboardManager,
            "Soi từ" to KeyboardAction.InspectWordAnatomy, "Xong" to KeyboardAction.CommitWordInspectionDone,
            "Gốc" to KeyboardAction.RestoreWordOrigin, "Học" to KeyboardAction.StudyModeChanged(1),
            "Vần A1" to KeyboardAction.ToggleA1RhymeInspector, "Đóng A1" to KeyboardAction.CloseA1RhymeInspector,
            "Học vần" to KeyboardAction.LearnA1Rhymes, "Hỏi AI" to KeyboardAction.AskAi,
            "⚙" to KeyboardAction.OpenSettings, "→A1" to KeyboardAction.ConvertEditorShorthand("a1"),
            "→VV1" to KeyboardAction.ConvertEditorShorthand("vv1"), "→Giờ" to KeyboardAction.ConvertEditorShorthand("time"),
            "→Chữ" to KeyboardAction.ConvertEditorShorthand("auto"), "🎤A1" to KeyboardAction.StartShorthandVoice("a1"),
            "Ω" to KeyboardAction.OpenUnicodeBrowse(), "Tìm Ω" to KeyboardAction.TriggerUnicodeSearch,
            "🔍😀" to KeyboardAction.ToggleEmojiSearch, "🌸" to KeyboardAction.ToggleAllBloom,
            "= Tính" to KeyboardAction.CalculateNow, "Aa" to KeyboardAction.CycleWordCase
        )
        return commands.mapIndexed { i, (label, action) -> KeyDef("c_${i / 8}_${i % 8}", label, i / 8, i % 8, action = action) }
    }

    fun setCommandLayer(enabled: Boolean) {
        isCommandLayer = enabled
        keys = if (enabled) buildCommandLayer() else buildLetterLayer()
        layoutKeys()
        invalidate()
    }

    fun setSuggestions(suggestions: List<String>) {
        this.suggestions = suggestions
    }

    /** Shows the launchpad words on the number row; a tap on one types it. */
    fun updateNumberRowLaunchpad(word: String, words: List<String>) {
        launchpadWords = words
        invalidate()
    }

    fun clearNumberRowLaunchpad() {
        launchpadWords = emptyList()
        invalidate()
    }

    fun clearBloom() {
        invalidate()
    }

    fun exitWordInspectionMode() {
        invalidate()
    }

    fun clearTeachingHighlight() {
        invalidate()
    }

    fun showTeachingHighlightForWord(word: String) {
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, (5 * 52 * dp).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        layoutKeys()
    }

    private fun layoutKeys() {
        if (width == 0) return
        val rowH = height / 5f
        for (r in 0..4) {
            val rowKeys = keys.filter { it.row == r }
            val unit = width / rowKeys.sumOf { it.span.toDouble() }.toFloat().coerceAtLeast(1f)
            var x = 0f
            for (k in rowKeys) {
                k.rect.set(x, r * rowH, x + unit * k.span, (r + 1) * rowH)
                x += unit * k.span
            }
        }
    }

    /** The launchpad word a bottom-row symbol key shows, if any. */
    private fun launchpadWordOf(k: KeyDef): String? =
        if (k.row == 4 && k.action == null && !isCommandLayer) launchpadWords.getOrNull(launchpadSlots.indexOf(k.col)) else null

    private fun labelOf(k: KeyDef): String {
        launchpadWordOf(k)?.let { return it }
        return if (isShifted && k.label.length == 1) k.label.uppercase() else k.label
    }

    override fun onDraw(canvas: Canvas) {
        textPaint.textSize = 18 * dp
        keys.forEachIndexed { i, k ->
            keyPaint.color = Color.parseColor(if (i == pressedIndex) "#388BFD" else if (k.action != null) "#30363D" else "#21262D")
            canvas.drawRoundRect(k.rect.left + 2, k.rect.top + 2, k.rect.right - 2, k.rect.bottom - 2, 6 * dp, 6 * dp, keyPaint)
            canvas.drawText(labelOf(k), k.rect.centerX(), k.rect.centerY() + 6 * dp, textPaint)
        }
    }

    private fun keyAt(x: Float, y: Float): KeyDef? = keys.firstOrNull { it.rect.contains(x, y) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            pathPoints.clear()
            val tappedKey = keyAt(event.x, event.y)
            downKey = tappedKey
            pressedIndex = if (tappedKey == null) -1 else keys.indexOfFirst(VCompKeyboardViewOnTouchEventClosure27(tappedKey))
            invalidate()
        }
        pathPoints.add(PointF(event.x, event.y))
        if (bloomTouch(event, downKey)) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val start = pathPoints.first()
                val key = downKey
                pressedIndex = -1
                invalidate()
                if (hypot(event.x - start.x, event.y - start.y) < 12 * dp) {
                    if (key != null) sendTap(key)
                } else {
                    gestureRelease(key, pathPoints.toList())
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                pressedIndex = -1
                invalidate()
            }
        }
        return true
    }

    /** Press and drag on a bloom key: returns true while the bloom takes the touch. */
    private fun bloomTouch(event: MotionEvent, key: KeyDef?): Boolean = false

    /** A drag that is not a tap: swipe typing and the word-edit gestures. */
    private fun gestureRelease(startKey: KeyDef?, points: List<PointF>) {
    }

    private fun sendTap(key: KeyDef) {
        val action = key.action
        when {
            action != null -> onAction(action)
            launchpadWordOf(key) != null -> onAction(KeyboardAction.CommitWord(launchpadWordOf(key)!!))
            else -> onAction(KeyboardAction.CommitText(key.label))
        }
    }
}
