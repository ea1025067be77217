/*
 * Paints a pill-shaped background. Each draw sizes a rectangle to the drawable's bounds, then
 * fills it with fillColor and outlines it with strokeColor, using one shared paint and a corner
 * radius of half the height so the ends are fully round. The value from setAlpha is not stored on
 * the paint. Instead it scales each colour's own alpha at draw time, while a colour filter stays
 * on the shared paint for both passes.
 */
package vn.zendeto.vcompkeyboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class SuggestionBarViewCapsuleBackground(
    private val fillColor: Int,
    private val view: SuggestionBarView,
    private val strokeColor: Int
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    // Kept apart from the paint, whose alpha each colour set in draw() replaces.
    private var paintAlpha = 255
    override fun draw(canvas: Canvas) {
        rect.set(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat()
        )
        // Half the height makes each end a semicircle; bounds 40px tall give r = 20.
        val r = rect.height() / 2f
        // Scales the colour's alpha by paintAlpha/255 using integer division: colour alpha 128
        // with paintAlpha 128 gives 128*128/255 = 64.
        p.style = Paint.Style.FILL; p.color = fillColor; p.alpha = Color.alpha(fillColor) * paintAlpha / 255
        canvas.drawRoundRect(rect, r, r, p)
        // The stroke width follows view.dp, so it stays at 1.6dp on any screen density. Half of
        // the stroke falls outside the rectangle's edge.
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * view.dp; p.color = strokeColor; p.alpha = Color.alpha(strokeColor) * paintAlpha / 255
        canvas.drawRoundRect(rect, r, r, p)
    }

    override fun setAlpha(alpha: Int) {
        paintAlpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        p.colorFilter = cf
    }

    @Suppress("DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
