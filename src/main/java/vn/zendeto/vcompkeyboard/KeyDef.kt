package vn.zendeto.vcompkeyboard

import android.graphics.RectF

/**
 * One key of VCompKeyboardView. id is "k_<row>_<col>" on the letter layer; action is what a tap
 * sends, or null when a tap types the label.
 */
data class KeyDef(
    val id: String,
    val label: String,
    val row: Int,
    val col: Int,
    val span: Float = 1f,
    val action: KeyboardAction? = null,
    val rect: RectF = RectF()
)
