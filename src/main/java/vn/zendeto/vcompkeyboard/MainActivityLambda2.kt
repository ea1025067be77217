package vn.zendeto.vcompkeyboard

import android.content.SharedPreferences
import android.view.View
import android.widget.LinearLayout

/**
 * Click listener holding a fixed string instead of an EditText; every click forwards the same
 * captured values to handleClick2.
 */
class MainActivityLambda2(
    private val text: String,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val layout: LinearLayout,
    private val value: Float
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleClick2(text, activity, preferences, layout, value, view)
    }
}
