/*
 * Draws a five-row keyboard in code and turns touches into KeyboardAction values sent to the
 * service through callbacks. A touch is recorded in onTouchEvent as the key under the first point
 * plus every later point, and bloomTouch gets first claim on it. When the bloom does not take it,
 * a release within 12 dp of the start goes to sendTap, which handles four-stage input, key
 * actions, launchpad words and plain text. A longer drag goes to gestureRelease, which handles
 * case cycling, digit marks, letter-neighbour swipes and, last, swipe typing through the analyzer
 * and the two glide resolvers. The key list is rebuilt on every layer switch and laid out by
 * layoutKeys, and drawing reads the same key, bloom, hint and highlight state that the touch code
 * writes. A main-looper Handler drives the two bloom timers, and emoji use counts are kept in
 * shared preferences.
 */
package vn.zendeto.vcompkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * The keys, drawn in code. Rows 0 to 4: row 0 the digits between the edge keys of columns 0 and 11,
 * which show the launchpad words while there are some, rows 1 to 3 the letters, row 4 the bottom row
 * with space. A tap sends a KeyboardAction to onAction; ToggleModeLayer shows the
 * command layer, one key per command.
 */
class VCompKeyboardView(context: Context) : View(context) {
    /**
     * Receives every tap, gesture and command result; the default does nothing, so no input has
     * any effect until the service sets it.
     */
    var onAction: (KeyboardAction) -> Unit = {}
    var onSymbolPicked: ((String, String) -> Unit)? = null
    /** Swipe resolvers the service hands in: bilingual (length, first, last, keys) and English glide (length, keys). */
    var bilingualGlideResolver: ((Int?, Char, Char, List<Char>) -> Pair<String, List<String>>)? = null
    /**
     * Called from swipeType with a null length and the crossed letters; the first element of the
     * pair is the word and the second its alternates, and an empty word counts as no result.
     */
    var englishGlideResolver: ((Int?, List<Char>) -> Pair<String, List<String>>)? = null
    /**
     * Gets the alternates of a swipe word that ends up as CommitWord; swipeWord calls it before
     * that action is handed to onAction.
     */
    var onSwipeAlternates: (List<String>) -> Unit = {}
    /** The service's word context for swipes: the word being composed, the last word and the one before. */
    var swipeContext: () -> Triple<String, String, String> = { Triple("", "", "") }
    /** What each digit key would make of the word being composed, drawn on those keys. */
    var rulePreview: () -> List<RulePreviewItem> = { emptyList() }
    /** A tap on a launchpad word on the number row. */
    var onLaunchpadWord: (String) -> Unit = {}
    /** The keys of the last English glide word, upper-cased. */
    internal var lastEnglishGlide = ""

    /**
     * Pixels per dp; every size below is written in dp and multiplied by this.
     */
    private val dp = resources.displayMetrics.density
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    /**
     * Keys of the current layer; layoutKeys writes each key's rect in place, and a key's index in
     * this list is what pressedIndex refers to.
     */
    internal var keys: List<KeyDef> = emptyList()
        private set
    /**
     * -1 means no key is drawn as pressed.
     */
    private var pressedIndex = -1
    /**
     * Every touch point since the last ACTION_DOWN, including that one, so the first entry is
     * always the press position used for the tap distance and the bloom direction.
     */
    private val pathPoints = mutableListOf<PointF>()
    /**
     * Key under the ACTION_DOWN, null when the press began off every key; it stays fixed for the
     * whole gesture even if the finger leaves it.
     */
    private var downKey: KeyDef? = null
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Command-layer labels that start four-stage input; buildCommandLayer gives them no action, so
     * a tap on one reaches fourStageTap.
     */
    private val fourStageKeys = mapOf("4S+" to FourStageMode.APPEND, "4S⇄" to FourStageMode.MORPH_IN_PLACE)
    /**
     * Indexed by stage: 0 onset, 1 vowel, 2 final, 3 tone; the teaching highlight reuses indices
     * 0, 1 and 3.
     */
    private val stageColors = listOf("#F78166", "#3FB950", "#D29922", "#A371F7")
    private var fourStageMode = FourStageMode.NONE
    private var fourStageSubMode = FourStageSubMode.FULL_4S
    /**
     * Parts picked so far; its size is the current stage, 0 to 3.
     */
    private val fourStageParts = mutableListOf<String>()
    /**
     * Labels drawn over each key picked in four-stage input, cleared when input ends.
     */
    private val waypoints = mutableListOf<FourStageWaypoint>()

    /**
     * The setter redraws, so single-character labels switch case at once.
     */
    var isShifted = false
        set(value) { field = value; invalidate() }
    var isCommandLayer = false
        private set
    private var suggestions: List<String> = emptyList()
    /**
     * Word at index i is shown on the digit key in column i + 1.
     */
    private var launchpadWords: List<String> = emptyList()
    internal var teaching: TeachingHighlight? = null
        private set
    /**
     * Built from a fresh letter layer, not from keys, so ids resolve even while the command layer
     * is shown.
     */
    private val letterIds by lazy { buildLetterLayer().associate { it.label to it.id } }

    init {
        setBackgroundColor(Color.parseColor("#0D1117"))
        // Rects stay empty until onSizeChanged runs layoutKeys.
        keys = buildLetterLayer()
    }

    /**
     * Each call makes new KeyDef objects with ids "k_row_col". Every row adds up to 12 column
     * units except row 1, which has 10 single keys; row 4 reaches 12 because space spans 3.
     */
    private fun buildLetterLayer(): List<KeyDef> {
        val list = mutableListOf<KeyDef>()
        list += KeyDef("k_0_0", ":", 0, 0)
        "1234567890".forEachIndexed { i, c -> list += KeyDef("k_0_${i + 1}", c.toString(), 0, i + 1) }
        list += KeyDef("k_0_11", "000", 0, 11)
        "qwertyuiop".forEachIndexed { i, c -> list += KeyDef("k_1_$i", c.toString(), 1, i) }
        // Keys with an action send it on a tap; keys without one commit text or a launchpad word.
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
        // Span 3 covers columns 3 to 5, so the symbols that follow start at column 6.
        list += KeyDef("k_4_3", "space", 4, 3, 3f, KeyboardAction.Space)
        "!?+-×".forEachIndexed { i, c -> list += KeyDef("k_4_${i + 6}", c.toString(), 4, i + 6) }
        list += KeyDef("k_4_11", "⏎", 4, 11, action = KeyboardAction.Enter)
        return list
    }

    /**
     * Lays the commands out in a grid of 5 rows with ceil(n / 5) columns. With the 39 commands
     * plus 2 four-stage keys (41 entries), cols = 9, rows 0 to 3 hold 9 keys each, and row 4 holds
     * 5, which layoutKeys stretches across the full width.
     */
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
            "Học vần" to KeyboardAction.LearnA1Rhymes, "Hỏi AI" to KeyboardAction.AskAi, "🎤" to KeyboardAction.ToggleVoiceInput,
            "⚙" to KeyboardAction.OpenSettings, "→A1" to KeyboardAction.ConvertEditorShorthand("a1"),
            "→VV1" to KeyboardAction.ConvertEditorShorthand("vv1"), "→Giờ" to KeyboardAction.ConvertEditorShorthand("time"),
            "→Chữ" to KeyboardAction.ConvertEditorShorthand("auto"), "🎤A1" to KeyboardAction.StartShorthandVoice("a1"),
            "Ω" to KeyboardAction.OpenUnicodeBrowse(), "Tìm Ω" to KeyboardAction.TriggerUnicodeSearch,
            "🔍😀" to KeyboardAction.ToggleEmojiSearch, "🌸" to KeyboardAction.ToggleAllBloom,
            "= Tính" to KeyboardAction.CalculateNow, "Aa" to KeyboardAction.CycleWordCase
        )
        // The four-stage keys get a null action, so sendTap passes them to fourStageTap.
        val all: List<Pair<String, KeyboardAction?>> = commands + fourStageKeys.keys.map { it to null }
        // Ceiling division: 41 entries give (41 + 4) / 5 = 9.
        val cols = (all.size + 4) / 5
        // Entry i goes to row i / cols and column i % cols; entry 40 lands at row 4, column 4.
        return all.mapIndexed { i, (label, action) -> KeyDef("c_${i / cols}_${i % cols}", label, i / cols, i % cols, action = action) }
    }

    fun setCommandLayer(enabled: Boolean) {
        isCommandLayer = enabled
        // Both layers are rebuilt from scratch on every switch, so the old rects are dropped and
        // must be laid out again on the next line.
        keys = if (enabled) buildCommandLayer() else buildLetterLayer()
        layoutKeys()
        invalidate()
    }

    fun setSuggestions(suggestions: List<String>) {
        this.suggestions = suggestions
    }

    /** Shows the launchpad words on the number row's digit keys, 1 to 0; a tap on one types it. */
    fun updateNumberRowLaunchpad(word: String, words: List<String>) {
        // Only the first ten words can be seen, because only digit columns 1 to 10 look them up.
        launchpadWords = words
        invalidate()
    }

    fun clearNumberRowLaunchpad() {
        launchpadWords = emptyList()
        invalidate()
    }

    /**
     * Cancels both pending runnables before resetting, so neither fires later against state from
     * an earlier touch. Clearing deckOpened lets the next release be handled normally.
     */
    fun clearBloom() {
        bloomTimer.removeCallbacks(openBloom)
        bloomTimer.removeCallbacks(petalHold)
        bloomKey = null
        bloomDir = null
        bloomHit = null
        deckOpened = false
        invalidate()
    }

    /**
     * Leaving word inspection only clears the highlight.
     */
    fun exitWordInspectionMode() = clearTeachingHighlight()

    fun clearTeachingHighlight() {
        teaching = null
        invalidate()
    }

    /** Lights up the keys of the word's A1 code: its onset, rhyme and tone, each marked with its part. */
    fun showTeachingHighlightForWord(word: String) {
        val w = word.trim()
        val ph = VCompEngine.extractPhonetics(w)
        // teaching becomes null when encodeA1 gives no code for the word, which clears any earlier
        // highlight.
        teaching = VCompEngine.encodeA1(w)?.let { r ->
            val ids = listOf(r.c1, r.c2, r.c3).map { letterKeyId(it.lowercaseChar()) }
            // The tone index picks a symbol from that string; an index outside it gives a null
            // symbol. The last argument keeps only the ids that were found.
            TeachingHighlight(ids[0], ph.consonant.ifEmpty { "∅" }, ids[1], ph.rhyme, ids[2], "=/\\?~.".getOrNull(ph.tone)?.toString(), r.a1, ids.filterNotNull())
        }
        invalidate()
    }

    /** The id of the letter-layer key labelled [c]. */
    internal fun letterKeyId(c: Char): String? = letterIds[c.toString()]

    /**
     * The width is taken from the spec, and the height is fixed at 5 rows of 52 dp whatever the
     * spec says; at density 2.0 that is 520 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, (5 * 52 * dp).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        layoutKeys()
    }

    /**
     * Splits each row's width in proportion to the key spans. On letter row 4 the units total 12,
     * so space gets 3/12 of the width. Keys are placed left to right in list order; their col
     * values do not affect layout. Returns early until the view has a width, and onSizeChanged
     * runs it again once it does.
     */
    private fun layoutKeys() {
        if (width == 0) return
        val rowH = height / 5f
        for (r in 0..4) {
            val rowKeys = keys.filter { it.row == r }
            // A row with no keys would sum to 0; the floor of 1 avoids dividing by zero.
            val unit = width / rowKeys.sumOf { it.span.toDouble() }.toFloat().coerceAtLeast(1f)
            var x = 0f
            for (k in rowKeys) {
                k.rect.set(x, r * rowH, x + unit * k.span, (r + 1) * rowH)
                x += unit * k.span
            }
        }
    }

    /** The launchpad word a digit key shows, if any. */
    internal fun launchpadWordOf(k: KeyDef): String? =
        if (k.row == 0 && k.col in 1..10 && !isCommandLayer) launchpadWords.getOrNull(k.col - 1) else null

    /**
     * Priority: a launchpad word on digit keys (only on the letter layer, columns 1 to 10, col 1
     * reading index 0), then the bloom key's effective centre character, then the label. Only
     * one-character labels are upper-cased, so "space" or "000" never change.
     */
    private fun labelOf(k: KeyDef): String {
        launchpadWordOf(k)?.let { return it }
        if (SymbolBloomManager.isBloomKey(k.id)) return SymbolBloomManager.getEffectiveCenterChar(k.id)
        return if (isShifted && k.label.length == 1) k.label.uppercase() else k.label
    }

    override fun onDraw(canvas: Canvas) {
        // Reset each frame because drawBloom changes this size.
        textPaint.textSize = 18 * dp
        keys.forEachIndexed { i, k ->
            keyPaint.color = Color.parseColor(if (i == pressedIndex) "#388BFD" else teachingPart(k.id)?.let { stageColors[it] } ?: if (k.action != null) "#30363D" else "#21262D")
            canvas.drawRoundRect(k.rect.left + 2, k.rect.top + 2, k.rect.right - 2, k.rect.bottom - 2, 6 * dp, 6 * dp, keyPaint)
            canvas.drawText(labelOf(k), k.rect.centerX(), k.rect.centerY() + 6 * dp, textPaint)
        }
        // Hints and then the bloom are drawn after all keys, so they sit on top.
        drawGestureHints(canvas)
        drawBloom(canvas)
    }

    /**
     * Gives null for points outside every rect, including before the first layout.
     */
    private fun keyAt(x: Float, y: Float): KeyDef? = keys.firstOrNull { it.rect.contains(x, y) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            pathPoints.clear()
            val tappedKey = keyAt(event.x, event.y)
            downKey = tappedKey
            pressedIndex = if (tappedKey == null) -1 else keys.indexOfFirst(VCompKeyboardViewOnTouchEventTappedKeyClosure(tappedKey))
            invalidate()
        }
        // Added after the down branch has cleared the list, so the press position is the first
        // point.
        pathPoints.add(PointF(event.x, event.y))
        // While the bloom claims the event, the tap and gesture handling below is skipped.
        if (bloomTouch(event, downKey)) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val start = pathPoints.first()
                val key = downKey
                pressedIndex = -1
                invalidate()
                // Only the straight distance from the first point to the release counts. With
                // density 2 the limit is 24 px, and a drag that comes back near its start is still
                // a tap.
                if (hypot(event.x - start.x, event.y - start.y) < 12 * dp) {
                    if (key != null) sendTap(key)
                } else {
                    // Copied because the next ACTION_DOWN clears pathPoints.
                    gestureRelease(key, pathPoints.toList())
                }
            }
            // A cancelled touch sends no action.
            MotionEvent.ACTION_CANCEL -> {
                pressedIndex = -1
                invalidate()
            }
        }
        // Always true, so the view keeps getting the rest of every gesture.
        return true
    }

    // ── petals ──
    /** A long press on a symbol key's petal: (key id, direction, petal); on an empty slot, or a release there: (key id, direction). */
    var onPetalLongPress: ((String, String, String) -> Unit)? = null
    /**
     * Called with the key id and direction for an empty slot, after a hold or on release.
     */
    var onEmptyPetal: ((String, String) -> Unit)? = null
    /**
     * Main-looper handler, so both runnables run on the UI thread alongside the touch code that
     * reads the same fields.
     */
    private val bloomTimer = Handler(Looper.getMainLooper())
    /**
     * Non-null while a bloom is open; bloomTouch then claims every event of the touch.
     */
    private var bloomKey: KeyDef? = null
    /**
     * Direction the finger now points to; null means the centre.
     */
    private var bloomDir: String? = null
    private var bloomHit: PetalHit? = null
    /**
     * Set once a petal hold has fired; the release then does nothing more.
     */
    private var deckOpened = false
    /**
     * Toggled from the command layer; draws small petals on every symbol key.
     */
    private var allBloom = false
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8B949E"); textSize = 9 * dp }
    /**
     * Runs 300 ms after a press on a letter or digit key and opens the bloom on a key of the
     * current layer found from downKey.
     */
    private val openBloom = Runnable {
        downKey?.let { k -> bloomKey = keys.firstOrNull(VCompKeyboardViewOnTouchEventBloomKeyClosure(k)) }
        invalidate()
    }
    /**
     * Runs 500 ms after the finger settles on a petal. It acts only on symbol keys, passing an
     * empty slot to onEmptyPetal and any other petal to onPetalLongPress with its text.
     */
    private val petalHold = Runnable {
        val root = bloomKey ?: return@Runnable
        val dir = bloomDir ?: return@Runnable
        val item = bloomHit?.item ?: return@Runnable
        if (!SymbolBloomManager.isBloomKey(root.id)) return@Runnable
        deckOpened = true
        if (item.type == "empty") onEmptyPetal?.invoke(root.id, dir) else onPetalLongPress?.invoke(root.id, dir, item.text)
    }

    fun toggleAllBloom() {
        allBloom = !allBloom
        invalidate()
    }

    /** A symbol key's petals (⊕ where a slot is empty), or the rhymes, onsets and tones around a letter or digit. */
    private fun petalsOf(k: KeyDef): Map<String, VCompNeighborEngine.NeighborItem> =
        if (SymbolBloomManager.isBloomKey(k.id)) SymbolBloomManager.ALL_DIRECTIONS_8.associateWith { d ->
            SymbolBloomManager.getPetal(k.id, d)?.let { VCompNeighborEngine.NeighborItem(it.text, "symbol") }
                ?: VCompNeighborEngine.NeighborItem("⊕", "empty")
        } else VCompNeighborEngine.KEY_NEIGHBORS[k.label.singleOrNull() ?: ' '].orEmpty()

    /**
     * Press and drag on a bloom key: returns true while the bloom takes the touch. A symbol key blooms
     * at once; a letter or digit key only after being held still for 300 ms, so that a drag from it
     * stays a swipe. Release on a petal types it, in the centre
     * the key (a direction with no petal: nothing); holding on a symbol petal for 500 ms opens its deck.
     */
    private fun bloomTouch(event: MotionEvent, key: KeyDef?): Boolean {
        // Offsets are measured from the press position, not from the key centre.
        val start = pathPoints.first()
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Drops any timer or bloom left over from the previous touch.
            clearBloom()
            // petalsOf gives symbol keys all eight directions, with ⊕ for empty slots. Other keys
            // get their neighbour map, found by a one-character label; a longer label is looked up
            // as a space. No petals, no key, or the command layer means the bloom declines.
            if (key == null || isCommandLayer || petalsOf(key).isEmpty()) return false
            if (SymbolBloomManager.isBloomKey(key.id)) bloomKey = key
            else bloomTimer.postDelayed(openBloom, 300)
            // A symbol key claims the down at once. A letter key returns false, so the touch goes
            // on normally while the timer runs.
            return bloomKey != null
        }
        val root = bloomKey
        if (root == null) {
            // Before the bloom opens, any event other than a move, or a move beyond 12 dp, cancels
            // the pending open. For example, a 20 dp drag within 300 ms stays a swipe, and lifting
            // early stays a tap.
            if (event.actionMasked != MotionEvent.ACTION_MOVE || hypot(event.x - start.x, event.y - start.y) > 12 * dp) bloomTimer.removeCallbacks(openBloom)
            return false
        }
        val dx = event.x - start.x
        val dy = event.y - start.y
        // Within a third of the key height the finger is at the centre. With 52 dp rows that is
        // about 17 dp. Beyond it a direction is taken from the offset and the key's row.
        val dir = if (hypot(dx, dy) < root.rect.height() / 3) null else VCompNeighborEngine.getDirectionFromDelta(dx, dy, root.row)
        // Null when no petal lies in that direction.
        val item = dir?.let { petalsOf(root)[it] }
        when (event.actionMasked) {
            // Work is done only when the direction changes, so holding still on one petal lets the
            // 500 ms timer run out, while moving to another petal restarts it.
            MotionEvent.ACTION_MOVE -> if (dir != bloomDir) {
                bloomDir = dir
                bloomHit = item?.let { PetalHit(it, root) }
                bloomTimer.removeCallbacks(petalHold)
                if (item != null) bloomTimer.postDelayed(petalHold, 500)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                pressedIndex = -1
                // Returns before clearBloom, so the bloom stays drawn until the next press clears
                // it.
                if (deckOpened) return true
                clearBloom()
                // item is non-null only when dir is, so dir is set in the "empty" branch. A
                // direction with no petal sends nothing, and a release in the centre taps the key.
                when (item?.type) {
                    null -> if (dir == null) sendTap(root)
                    "symbol" -> onAction(KeyboardAction.CommitText(item.text))
                    "empty" -> onEmptyPetal?.invoke(root.id, dir!!)
                    "rhyme" -> onAction(KeyboardAction.CommitRhyme(item.text, root.label))
                    "cons" -> onAction(KeyboardAction.CommitConsonantCluster(item.text))
                    else -> onAction(KeyboardAction.ApplyToneSwipe(item.text))
                }
            }
            MotionEvent.ACTION_CANCEL -> clearBloom()
        }
        // True for every event once the bloom is open.
        return true
    }

    /** The open bloom: petals over the neighbouring keys, each with its arrow; with ToggleAllBloom each symbol key's petals small on it. */
    private fun drawBloom(canvas: Canvas) {
        // Open bloom: petals at full key size. All-bloom: petals at 0.32 of the key size, only
        // when no bloom is open.
        val open = bloomKey
        val roots = if (open != null) listOf(open) else if (allBloom) keys.filter { SymbolBloomManager.isBloomKey(it.id) } else return
        textPaint.textSize = (if (open != null) 18 else 9) * dp
        for (k in roots) {
            val w = k.rect.width() * (if (open != null) 1f else 0.32f)
            val h = k.rect.height() * (if (open != null) 1f else 0.32f)
            // Each petal sits at its neighbour's row and column offset scaled by the petal size.
            // With an open bloom, the neighbour at row - 1, col + 1 is drawn one key width right
            // of the key centre and one key height above it.
            val around = VCompNeighborEngine.getNeighborCoordinates(k.row, k.col)
            for ((dir, item) in petalsOf(k)) {
                // Directions with no neighbour coordinate are not drawn.
                val (r, c) = around[dir] ?: continue
                val x = k.rect.centerX() + (c - k.col) * w
                val y = k.rect.centerY() + (r - k.row) * h
                if (open != null) {
                    keyPaint.color = Color.parseColor(if (dir == bloomDir) "#388BFD" else "#30363D")
                    canvas.drawRoundRect(x - w / 2 + 2, y - h / 2 + 2, x + w / 2 - 2, y + h / 2 - 2, 8 * dp, 8 * dp, keyPaint)
                    canvas.drawText(SymbolBloomManager.DIRECTION_ARROWS[dir] ?: "", x - w / 2 + 8 * dp, y - h / 2 + 11 * dp, arrowPaint)
                } else if (item.type == "empty") continue
                canvas.drawText(item.text, x, y + textPaint.textSize / 3, textPaint)
            }
        }
    }

    // ── emoji usage ──
    private val vboardPrefs = context.getSharedPreferences("vboard_prefs", Context.MODE_PRIVATE)
    /**
     * Parsed once from a comma-joined "emoji=count" string. The last '=' splits each entry, so
     * "😀=3,👍=1" gives 😀 → 3 and 👍 → 1. A bad count reads as 0, and entries without '=' are
     * dropped.
     */
    private val emojiUsage: MutableMap<String, Int> by lazy {
        vboardPrefs.getString("emoji_usage", "")!!.split(",").filter { "=" in it }
            .associateTo(mutableMapOf()) { it.substringBeforeLast("=") to (it.substringAfterLast("=").toIntOrNull() ?: 0) }
    }

    /** [emojis], the most used first. */
    fun emojiByUsage(emojis: List<String>): List<String> = emojis.sortedByDescending { emojiUsage[it] ?: 0 }

    /**
     * Each use adds 1 and rewrites the whole map, which emojiByUsage then sorts by.
     */
    fun countEmoji(emoji: String) {
        emojiUsage[emoji] = (emojiUsage[emoji] ?: 0) + 1
        saveEmojiUsage()
    }

    private fun saveEmojiUsage() {
        // apply() queues the write without blocking the UI thread.
        vboardPrefs.edit().putString("emoji_usage", emojiUsage.entries.joinToString(",", transform = VCompKeyboardViewSaveEmojiUsageStrClosure)).apply()
    }

    /**
     * A drag that is not a tap. Shift: cycle the word's case. A digit key (row 0): down = its VNI mark
     * on the word, onto space = the digit as typed, along the row = two marks, or a chain of the keys
     * where it turns. A letter onto space: its vowel or onset into the word; a letter to the key next
     * to it: that direction's neighbour (tone, onset cluster or rhyme). Else swipe typing.
     */
    private fun gestureRelease(startKey: KeyDef?, points: List<PointF>) {
        // Drags do nothing when they start off every key, on the command layer, or during
        // four-stage input.
        if (startKey == null || isCommandLayer || fourStageMode != FourStageMode.NONE) return
        val s = points.first()
        val e = points.last()
        val endKey = keyAt(e.x, e.y)
        val crossed = mutableListOf<KeyDef>()
        // Keys passed over, in order, with only back-to-back repeats merged; a drag from A to B
        // and back to A gives three entries. Points off every key are skipped.
        for (p in points) keyAt(p.x, p.y)?.let { if (crossed.lastOrNull() !== it) crossed += it }
        // Null for multi-character labels such as "space", "000" or "⇧".
        val ch = startKey.label.singleOrNull()
        val onSpace = endKey?.action == KeyboardAction.Space
        when {
            // The branches are tried in order, so shift and digits are settled before any letter
            // rule.
            startKey.action == KeyboardAction.ToggleShift -> return onAction(KeyboardAction.CycleWordCase)
            // When digitGesture finds nothing, the drag ends here without swipe typing.
            startKey.row == 0 && ch != null && ch.isDigit() -> return onAction(digitGesture(ch, crossed, endKey) ?: return)
            // Symbols and multi-character keys skip the letter rules and go straight to swipe
            // typing.
            ch == null || !ch.isLetter() -> {}
            // Vowels in that set replace the rhyme vowel; any other letter replaces the onset.
            onSpace -> return onAction(if (ch in "aeiouyw") KeyboardAction.ReplaceRhymeVowel(ch) else KeyboardAction.ReplaceInitialConsonant(ch.toString()))
            // Exactly two crossed keys means the drag went from the letter into one other key. The
            // direction is taken from the whole start-to-end vector.
            crossed.size == 2 -> {
                val item = VCompNeighborEngine.KEY_NEIGHBORS[ch]?.get(VCompNeighborEngine.getDirectionFromDelta(e.x - s.x, e.y - s.y, startKey.row))
                // Other neighbour types, or no neighbour, fall through to swipe typing.
                when (item?.type) {
                    "tone" -> return onAction(KeyboardAction.ApplyToneSwipe(item.text))
                    "cons" -> return onAction(KeyboardAction.CommitConsonantCluster(item.text))
                    "rhyme" -> return onAction(KeyboardAction.CommitRhyme(item.text, ch.toString()))
                }
            }
        }
        swipeType(startKey, points, crossed)
    }

    /**
     * The end key decides first: space gives the literal digit, and an end off row 0 or off every
     * key gives a VNI mark. Along the row, the stops are the first key, the last key and every key
     * where the column direction reverses. Dragging 1→2→3→2 gives (3-2)*(2-3) < 0 at 3, so the
     * stops are 1, 3, 2 and a modifier chain results. A straight 1→4 gives two stops and a dual
     * swipe.
     */
    private fun digitGesture(digit: Char, crossed: List<KeyDef>, endKey: KeyDef?): KeyboardAction? {
        if (endKey?.action == KeyboardAction.Space) return KeyboardAction.CommitLiteralDigit(digit.toString())
        if (endKey?.row != 0) return KeyboardAction.CommitVniSwipe(digit)
        val row = crossed.takeWhile { it.row == 0 }
        val stops = row.filterIndexed { i, k -> i == 0 || i == row.lastIndex || (k.col - row[i - 1].col) * (row[i + 1].col - k.col) < 0 }
        // Only one-character labels count, so the edge key ":" can be a mark but "000" is dropped.
        val marks = stops.mapNotNull { it.label.singleOrNull() }
        // A single stop, such as a drag that stays on one key, gives null and nothing is sent.
        return when {
            marks.size == 2 -> KeyboardAction.CommitDualNumberSwipe(marks[0], marks[1])
            marks.size > 2 -> KeyboardAction.CommitModifierChain(marks)
            else -> null
        }
    }

    /** The analyzer's word; where it finds none, an English glide word, else a bilingual one. */
    private fun swipeType(startKey: KeyDef, points: List<PointF>, crossed: List<KeyDef>) {
        // Word being composed, last word and the one before.
        val (buffer, prev, prev2) = swipeContext()
        val swipe = SwipeResult(crossed.map { it.label }, points, startKey = startKey.label, startRow = startKey.row,
            startCol = (points.first().x * 12 / width).toInt().coerceIn(0, 11))
        val r = VCompGestureAnalyzer.resolveSwipeGesture(swipe.pathPoints, swipe.startKey, buffer, { x, y -> keyAt(x, y)?.label },
            swipe.startRow, swipe.startCol, swipe.keys, prev, prev2)
        val word = r?.word
        // An overwrite swipe replaces the word; otherwise swipeWord decides between English and
        // Vietnamese.
        if (word != null) return onAction(if (r.isOverwriteSwipe) KeyboardAction.ReplaceWord(word) else swipeWord(word, r.alternates))
        // Only one-letter labels count; fewer than two letters means nothing is typed.
        val letters = crossed.mapNotNull { k -> k.label.singleOrNull()?.takeIf { it.isLetter() } }
        if (letters.size < 2) return
        // The English glide is tried first, and only its non-empty word sets lastEnglishGlide.
        englishGlideResolver?.invoke(null, letters)?.takeIf { it.first.isNotEmpty() }?.let {
            lastEnglishGlide = letters.joinToString("", transform = VCompKeyboardViewSwipeTypeUppercaseClosure)
            return onAction(KeyboardAction.CommitEnglishWord(it.first, it.second))
        }
        // Fallback: the bilingual resolver with the first and last letters and all of them.
        bilingualGlideResolver?.invoke(null, letters.first(), letters.last(), letters)?.takeIf { it.first.isNotEmpty() }
            ?.let { onAction(swipeWord(it.first, it.second)) }
    }

    /**
     * English only when the lower-cased word is in the English dictionary and not in the
     * Vietnamese one; the committed word keeps the resolver's casing.
     */
    private fun swipeWord(word: String, alternates: List<String>): KeyboardAction {
        val w = word.lowercase()
        if (DataDictionary.isEnglishWord(w) && !DataDictionary.isVietnameseWord(w)) return KeyboardAction.CommitEnglishWord(word, alternates)
        onSwipeAlternates(alternates)
        return KeyboardAction.CommitWord(word)
    }

    /**
     * While four-stage input is on, taps pick the onset, vowel, final and tone (space skips the onset
     * or the final); any other key ends it. Returns false for the taps it does not take.
     */
    private fun fourStageTap(key: KeyDef): Boolean {
        // A start key resets every stage and returns to the letter layer, so the next taps land on
        // letters.
        fourStageKeys[key.label]?.let {
            fourStageMode = it
            fourStageSubMode = FourStageSubMode.FULL_4S
            fourStageParts.clear()
            waypoints.clear()
            setCommandLayer(false)
            return true
        }
        if (fourStageMode == FourStageMode.NONE) return false
        // The stage is the number of parts picked so far.
        val stage = fourStageParts.size
        // Multi-character labels are looked up as a space.
        val c = key.label.singleOrNull()?.lowercaseChar() ?: ' '
        // Space counts as a skip only for the onset (stage 0) or the final (stage 2); it gives an
        // empty part.
        val skip = key.action == KeyboardAction.Space && (stage == 0 || stage == 2)
        if (skip) fourStageSubMode = if (stage == 0) FourStageSubMode.SKIP_C1 else FourStageSubMode.SKIP_C2
        val part = if (skip) "" else when (stage) {
            0 -> VCompEngine.FOUR_STAGE_C1_MAP[c]
            1 -> VCompEngine.FOUR_STAGE_V_MAP[c]
            2 -> VCompEngine.FOUR_STAGE_C2_MAP[c]
            else -> VCompEngine.FOUR_STAGE_TONES_MAP[c]?.toString()
        }
        // A key with no entry for this stage ends four-stage input and returns false, so sendTap
        // handles the tap normally.
        if (part == null) {
            fourStageMode = FourStageMode.NONE
            waypoints.clear()
            invalidate()
            return false
        }
        fourStageParts += part
        // A tone part is a number string and is shown by its name; an empty part shows ∅.
        val label = if (stage == 3) VCompEngine.FOUR_STAGE_TONE_NAMES[part.toInt()] else part.ifEmpty { "∅" }
        waypoints += FourStageWaypoint(key.rect.centerX(), key.rect.top + 11 * dp, label, Color.parseColor(stageColors[stage]))
        if (stage == 3) {
            // All four parts are present here, because stage 3 was just added. fourStageParts is
            // not cleared; the next start key clears it.
            val (c1, v, c2, tone) = fourStageParts
            onAction(KeyboardAction.CommitFourStageWord(VCompEngine.composeSyllable(c1, v, c2, tone.toInt()), fourStageMode == FourStageMode.MORPH_IN_PLACE))
            fourStageMode = FourStageMode.NONE
            waypoints.clear()
        }
        invalidate()
        return true
    }

    /** Small hints on the keys: what each digit would make of the word, and the four-stage picks. */
    private fun drawGestureHints(canvas: Canvas) {
        // rulePreview is called on every draw; previews for ids not on the current layer are
        // skipped.
        hintPaint.textSize = 9 * dp
        for (p in rulePreview()) keys.firstOrNull { it.id == p.keyId }?.let {
            hintPaint.color = Color.parseColor(p.colorHex)
            canvas.drawText(p.morphedWord, it.rect.centerX(), it.rect.top + 11 * dp, hintPaint)
        }
        for (w in waypoints) {
            hintPaint.color = w.color
            canvas.drawText(w.label, w.x, w.y, hintPaint)
        }
        // teachingPart never gives 2, so the teaching labels are drawn only on the onset, rhyme
        // and tone keys, at the bottom of each key.
        val t = teaching ?: return
        hintPaint.color = Color.WHITE
        for (k in keys) when (teachingPart(k.id)) {
            0 -> t.consonantClusterLabel
            1 -> t.rhymeLabel
            3 -> t.toneSymbol
            else -> null
        }?.let { canvas.drawText(it, k.rect.centerX(), k.rect.bottom - 6 * dp, hintPaint) }
    }

    /**
     * Four-stage input takes the tap first.
     */
    private fun sendTap(key: KeyDef) {
        if (fourStageTap(key)) return
        val action = key.action
        val word = launchpadWordOf(key)
        // A key action wins over a launchpad word. Digit keys have no action, so while words are
        // shown they type the word instead of the digit. Otherwise the bloom centre character is
        // typed, or the label when that is empty.
        when {
            action != null -> onAction(action)
            word != null -> onLaunchpadWord(word)
            else -> onAction(KeyboardAction.CommitText(SymbolBloomManager.getEffectiveCenterChar(key.id).ifEmpty { key.label }))
        }
    }

    /** Which part of the taught word [id] keys: 0 onset, 1 rhyme, 3 tone (the four-stage colours), else null. */
    private fun teachingPart(id: String): Int? = teaching?.let { t ->
        when (id) { t.consonantKeyId -> 0; t.rhymeKeyId -> 1; t.toneKeyId -> 3; else -> null }
    }
}
