package vn.zendeto.vcompkeyboard

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Same captured values as MainActivityClearApiKeyListener, but forwarded to handleSaveApiKeyClick,
 * so the two listeners differ only in the handler called.
 */
class MainActivitySaveApiKeyListener(
    private val keyEdit: EditText,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val layout: LinearLayout,
    private val density: Float
) : View.OnClickListener {
    /**
     * keyEdit is read at click time, so the text typed up to then is saved.
     */
    override fun onClick(view: View) {
        MainActivity.handleSaveApiKeyClick(keyEdit, activity, preferences, layout, density, view)
    }
}
