package vn.zendeto.vcompkeyboard

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Click listener that captures the edit field, preferences, layout and a float, then forwards them
 * with the clicked view to handleClick10.
 */
class MainActivityLambda10(
    private val text: EditText,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val layout: LinearLayout,
    private val value: Float
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleClick10(text, activity, preferences, layout, value, view)
    }
}
