package vn.zendeto.vcompkeyboard

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Click listener that captures the edit field, preferences, layout and density, then forwards them
 * with the clicked view to handleClearApiKeyClick.
 */
class MainActivityClearApiKeyListener(
    private val keyEdit: EditText,
    private val activity: MainActivity,
    private val preferences: SharedPreferences,
    private val layout: LinearLayout,
    private val density: Float
) : View.OnClickListener {
    /**
     * Runs on every click: the key is saved as empty, the field cleared and the screen refreshed.
     */
    override fun onClick(view: View) {
        MainActivity.handleClearApiKeyClick(keyEdit, activity, preferences, layout, density, view)
    }
}
