package vn.zendeto.vcompkeyboard

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Same captured values as MainActivityLambda10, but forwarded to handleClick9, so the two
 * listeners differ only in the handler called.
 */
class MainActivityLambda9(
    private val text: EditText,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val layout: LinearLayout,
    private val value: Float
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleClick9(text, activity, preferences, layout, value, view)
    }
}
