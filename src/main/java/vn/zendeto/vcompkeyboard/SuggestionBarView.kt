/*
 * Shows one horizontally scrolling row of chips. setChips keeps the list in chips and redraws it,
 * while showTemporaryNotice and showPetalManagementDeck replace the row's views without touching
 * that list. A notice posts restoreChips to redraw the kept chips after 2.5 s; setChips and the
 * petal deck cancel that pending restore first. Every chip view comes from makeChip, which reads
 * compact for its text size. Its taps and long presses go to whichever handlers are set at the
 * moment of the tap.
 */
package vn.zendeto.vcompkeyboard

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** The row of suggestion chips over the keys; a notice takes the row for a moment. */
class SuggestionBarView(context: Context) : HorizontalScrollView(context) {
    val dp: Float = resources.displayMetrics.density
    private val row = LinearLayout(context)
    /**
     * No-ops until set, so taps before then do nothing.
     */
    private var chipHandler: (String) -> Unit = {}
    private var chipLongHandler: (String) -> Unit = {}
    var chips: List<String> = emptyList()
        private set
    /**
     * Read only when a chip is made. setCompactMode does not redraw, so the new size shows on the
     * next render.
     */
    private var compact = false
    private var inspectionMode = false
    private val restoreChips = Runnable { renderChips() }
    private val noticeHandler = Handler(Looper.getMainLooper())

    init {
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(Color.parseColor("#161B22"))
        row.gravity = Gravity.CENTER_VERTICAL
        addView(row)
    }

    fun setOnChipClick(listener: (String) -> Unit) {
        chipHandler = listener
    }

    fun setOnChipLongClick(listener: (String) -> Unit) {
        chipLongHandler = listener
    }

    fun setChips(chips: List<String>) {
        this.chips = chips
        // The chips are drawn now, so a notice's pending restore would only redraw them again.
        noticeHandler.removeCallbacks(restoreChips)
        renderChips()
    }

    fun setCompactMode(compact: Boolean) {
        this.compact = compact
    }

    fun setWordInspectionMode(enabled: Boolean) {
        inspectionMode = enabled
        renderChips()
    }

    fun showTemporaryNotice(message: String, isSuccess: Boolean) {
        row.removeAllViews()
        // A null clickText gives the notice the round background and no click listeners.
        row.addView(makeChip(message, if (isSuccess) "#1F6FEB" else "#DA3633", null))
        noticeHandler.removeCallbacks(restoreChips)
        noticeHandler.postDelayed(restoreChips, 2500)
    }

    /** The petal deck: chips to put [petalText] in the key's centre, change it or delete it; the next chip tap goes to [onAction]. */
    fun showPetalManagementDeck(petalText: String, onAction: (String) -> Unit) {
        val deck = listOf("⇄ \"$petalText\" vào tâm", "✎ Đổi ký hiệu", "🗑️ Xóa cánh")
        noticeHandler.removeCallbacks(restoreChips)
        row.removeAllViews()
        for (chip in deck) row.addView(makeChip(chip, "#3D2E00", chip))
        // The current handler is handed to the closure along with the three chip labels.
        setOnChipClick(SuggestionBarViewShowPetalManagementDeckClosure(deck[0], onAction, deck[1], deck[2], this, chipHandler))
    }

    internal fun makeCapsuleBg(fillColor: Int, strokeColor: Int): Drawable =
        SuggestionBarViewCapsuleBackground(fillColor, this, strokeColor)

    internal fun makeRoundBg(fillColor: Int, strokeColor: Int): Drawable =
        SuggestionBarViewRoundBackground(fillColor, this, strokeColor)

    private fun renderChips() {
        row.removeAllViews()
        val fill = if (inspectionMode) "#3D2E00" else "#21262D"
        for (chip in chips) row.addView(makeChip(chip, fill, chip))
        // Each redraw of the chips starts scrolled to the first one.
        scrollTo(0, 0)
    }

    private fun makeChip(text: String, fill: String, clickText: String?): TextView {
        val chip = TextView(context)
        chip.text = text
        chip.setTextColor(Color.WHITE)
        chip.textSize = if (compact) 14f else 16f
        chip.setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
        chip.background = if (clickText == null) makeRoundBg(Color.parseColor(fill), Color.parseColor("#8B949E"))
        else makeCapsuleBg(Color.parseColor(fill), Color.parseColor("#30363D"))
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt())
        chip.layoutParams = lp
        // Each listener looks up chipHandler when tapped, not when the chip is made. The long
        // press returns true so it does not also count as a tap.
        if (clickText != null) chip.setOnClickListener { chipHandler(clickText) }
        if (clickText != null) chip.setOnLongClickListener { chipLongHandler(clickText); true }
        return chip
    }
}
