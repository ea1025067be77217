/*
 * Paints a rounded-rectangle background with a fixed 6dp corner radius, which does not depend on
 * the height. Each draw fills the bounds with fillColor and then outlines them with strokeColor on
 * one shared paint. setAlpha only stores a factor, which scales each colour's own alpha when the
 * colour is applied.
 */
package vn.zendeto.vcompkeyboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class SuggestionBarViewRoundBackground(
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
        p.style = Paint.Style.FILL; p.color = fillColor; p.alpha = Color.alpha(fillColor) * paintAlpha / 255
        // The radius is 6dp regardless of size, so tall bounds keep flat sides.
        canvas.drawRoundRect(rect, 6f * view.dp, 6f * view.dp, p)
        // This 1.5 is raw pixels and is not scaled by view.dp.
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f; p.color = strokeColor; p.alpha = Color.alpha(strokeColor) * paintAlpha / 255
        canvas.drawRoundRect(rect, 6f * view.dp, 6f * view.dp, p)
    }

    override fun setAlpha(alpha: Int) {
        paintAlpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        p.colorFilter = cf
    }

    @Suppress("DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
